/*
 * Delayed task holding the id of a job that ActivationWaitTaskExecutor checks again once the delay
 * has passed. toString shows the inherited due time as a Date.
 */
package com.mivaza.blogic.management.state.impls.tasks;

import com.google.common.base.MoreObjects;

import java.util.Date;

public class ActivationWaitTask extends StateTaskBase {

	private final long jobId;
	
	public ActivationWaitTask(final long jobId, final long delay){
		super(delay);
		this.jobId = jobId;
	}
	
	@Override
	public long getTargetJobId(){
		return jobId;
	}
	
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("requestedDelay", this.requestedDelay).add("dueTime", new Date(dueTime)).add("target job request id", jobId).toString();
	}
}
