/*
 * Handles the end of an activation wait by loading the job. If the job is still not final, it
 * reports a timeout by passing an internal ERROR event with JOB_TIMEOUT_ERROR to the job state
 * manager. A job that is already final only gets a log line.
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

@Component
public class ActivationWaitTaskExecutor extends TaskExecutorBase<ActivationWaitTask> {

	@Resource(name="job-state-manager")
	private JobStateManager jobStateManager;
	@Autowired
	private JobsRepository jobsRepository;
	
	private ActivationWaitTaskExecutor() {
	}

	@Override
	public void execute(ActivationWaitTask task) {
		JobStateLogger.info(this, "handling activation wait task:"+task);
		long jobId = task.getTargetJobId();
		Job job = jobsRepository.get(jobId);
		// An id with no stored job raises LmsStateException instead of being ignored.
		if (job == null){
			throw new LmsStateException(LMSStatus.JOB_CANNOT_BE_RESOLVED);
		}
		// Relies on JobStatus.isFinal(), so the set of final states comes from the enum, not from
		// this class.
		if (!job.getStatus().isFinal()){
			String message = "job has not reached final state within expected time";
			JobStateLogger.info(this, message+"(target job:"+job+")");
			InternalStateEvent event = new InternalStateEvent(jobId, MessageStatus.ERROR, LMSStatus.JOB_TIMEOUT_ERROR,message);
			jobStateManager.handleEvent(event);
		}else{
			JobStateLogger.info(this, "Activation job has reached final state. done waiting. target job:"+job);
		}
	}
	
	
}
