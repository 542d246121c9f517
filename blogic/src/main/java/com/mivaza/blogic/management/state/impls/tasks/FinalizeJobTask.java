/*
 * Immediate task, with delay 0, carrying the job to finalize and the status it finished with.
 * FinalizeJobTaskExecutor compares that status with the finalization result to decide whether to
 * lower it.
 */
package com.mivaza.blogic.management.state.impls.tasks;

import com.google.common.base.MoreObjects;
import com.mivaza.dal.dao.model.management.Job;
import com.mivaza.dal.dao.model.management.JobStatus;

public class FinalizeJobTask extends StateTaskBase {

	private final Job job;
	private final JobStatus finishStatus;

	public FinalizeJobTask(final Job job, final JobStatus finishStatus) {
		super(0L);
		this.job = job;
		this.finishStatus = finishStatus;
	}

	public Job getTargetJob(){
		return job;
	}

	public JobStatus getFinishStatus() {
		return finishStatus;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("target job", job.toShortString()).add("status", this.finishStatus).toString();
	}

}
