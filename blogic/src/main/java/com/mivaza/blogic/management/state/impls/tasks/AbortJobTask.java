/*
 * Carries the id of the job that an abort check targets, plus a delay passed to StateTaskBase.
 * AbortJobTaskExecutor treats that id as the container job.
 */
package com.mivaza.blogic.management.state.impls.tasks;

import com.google.common.base.MoreObjects;

public class AbortJobTask extends StateTaskBase {

	private final long jobId;
	
	public AbortJobTask(final long jobId, final long delay) {
		super(delay);
		this.jobId = jobId;
	}

	@Override
	public long getTargetJobId() {
		return jobId;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("target job id", jobId).toString();
	}
}
