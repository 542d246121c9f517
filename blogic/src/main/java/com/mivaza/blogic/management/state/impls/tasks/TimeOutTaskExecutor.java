/*
 * Runs a due timeout task inside a transaction. It loads the target job and, if the job's current
 * status is not among the task's expected statuses, sends an ERROR event with JOB_TIMEOUT_ERROR
 * through the job state manager; otherwise it only logs.
 */
package com.mivaza.blogic.management.state.impls.tasks;

import com.mivaza.blogic.management.state.JobStateLogger;
import com.mivaza.blogic.management.state.LmsStateException;
import com.mivaza.blogic.management.state.impls.events.InternalStateEvent;
import com.mivaza.blogic.management.state.interfaces.JobStateManager;
import com.mivaza.common.localization.LMSStatus;
import com.mivaza.dal.dao.model.management.Job;
import com.mivaza.dal.dao.model.management.JobsRepository;
import com.mivaza.foundations.messaging.MessageStatus;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class TimeOutTaskExecutor extends TaskExecutorBase<TimeOutTask> {

	/**
	 * Named state manager bean that receives the timeout event.
	 */
	@Resource(name="job-state-manager")
	private JobStateManager jobStateManager;
	
	@Autowired
	private JobsRepository jobsRepository;

	/* (non-Javadoc)
	 * @see com.mivaza.blogic.management.state.interfaces.TaskExecutor#execute(com.mivaza.blogic.management.state.interfaces.StateTask)
	 */
	@Override
	@Transactional
	public void execute(TimeOutTask task) {
		
		long jobId = task.getTargetJobId();
		Job job = this.jobsRepository.get(jobId);
		
		// A job id that no longer resolves throws LmsStateException with JOB_CANNOT_BE_RESOLVED
		// instead of being skipped.
		if(job== null) {
			throw new LmsStateException(LMSStatus.JOB_CANNOT_BE_RESOLVED);
		}
		
		
		JobStateLogger.debug(this,"Running time out check for job {}",job);
		// Example: with expected [ERROR] and the job in PREPARING, the timeout event is sent; a
		// job already in ERROR only logs.
		if(!task.getExpected().contains(job.getStatus())) {
			JobStateLogger.error(this,"Job (%s) has not reached expected state",job.toShortString());
			this.jobStateManager.handleEvent(new InternalStateEvent(jobId,MessageStatus.ERROR,LMSStatus.JOB_TIMEOUT_ERROR,"job has not reached final state within expected time"));
		}
		else {
			JobStateLogger.debug(this,"Job (request id:{}) has reached expected state",jobId);
		}
	}
}
