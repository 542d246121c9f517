/*
 * Carries a job and its retry policy to RetryTaskExecutor, which either resubmits or fails the
 * job. It is built with zero delay, so its due time is its creation instant.
 */
package com.mivaza.blogic.management.state.impls.tasks;

import com.google.common.base.MoreObjects;
import com.mivaza.blogic.management.state.interfaces.JobRetryPolicy;
import com.mivaza.dal.dao.model.management.Job;

import java.util.Date;

public class RetryTask extends StateTaskBase {

	public RetryTask(Job job, JobRetryPolicy policy) {
		// A zero delay makes getDelay zero or negative from the start, so the task is due as soon
		// as it is queued.
		super(0L);

		this.job = job;
		this.policy = policy;
	}

	private final Job job;
	private final JobRetryPolicy policy;
	/**
	 * @return the job
	 */
	public Job getJob() {
		return job;
	}
	/**
	 * @return the policy
	 */
	public JobRetryPolicy getPolicy() {
		return policy;
	}
	
	
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {

		MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this)
				.add("requestedDelay", this.requestedDelay)
				.add("dueTime", new Date(this.dueTime))
				.add("target job request id", this.job.getRequestId());
		
		// The policy may be null, which RetryTaskExecutor treats as a failure; only then is the
		// policy class name left out.
		if(this.policy != null) {
			helper.add("retry policy", this.policy.getClass().getSimpleName());
		}
		
		return helper.toString();
	}
	
	
}
