/*
 * Scheduled check that a job has reached one of a list of statuses within a delay;
 * TimeOutTaskExecutor compares the job's status with that list once the task is due.
 */
package com.mivaza.blogic.management.state.impls.tasks;

import com.google.common.base.MoreObjects;
import com.mivaza.dal.dao.model.management.JobStatus;

import java.util.Date;
import java.util.List;

import javax.validation.constraints.NotNull;

public class TimeOutTask extends StateTaskBase {

	/**
	 * @brief
	 * @param delay
	 * @param jobId 
	 * @param expected
	 */
	public TimeOutTask(long delay,long jobId,@NotNull List<JobStatus> expected) {
		// Due time is the current time plus the delay in milliseconds, so a delay of 30000 makes
		// the task due 30 seconds after construction.
		super(delay);
		this.jobId = jobId;
		this.expected = expected;
	}



	
	/**
	 * Unlike the base class, which returns -1, this task reports this id as its target job.
	 */
	private final long jobId;
	private final List<JobStatus> expected;
	
	
	
	/**
	 * @return the expected
	 */
	public List<JobStatus> getExpected() {
		return expected;
	}



	/* (non-Javadoc)
	 * @see com.mivaza.blogic.management.state.interfaces.StateTask#getTargetJobId()
	 */
	@Override
	public long getTargetJobId() {
		return this.jobId;
	}




	/** (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("requested delay", this.requestedDelay)
				.add("dueTime", new Date(this.dueTime))
				.add("jobId", this.jobId).toString();
	}
	
	
	
}
