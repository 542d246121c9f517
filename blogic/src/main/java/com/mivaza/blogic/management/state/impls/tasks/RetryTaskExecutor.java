/*
 * Decides the outcome of a retry task. With no policy, or when the policy's check returns no
 * produce task, the job is failed by sending a FAILURE event with JOB_EXECUTION_ERROR to the job
 * state manager. Otherwise the parent job, if any, is marked ERROR with the child's response, and
 * the produce task from the policy is handed to the task dispatcher.
 */
package com.mivaza.blogic.management.state.impls.tasks;

import com.mivaza.blogic.management.state.JobStateLogger;
import com.mivaza.blogic.management.state.impls.events.InternalStateEvent;
import com.mivaza.blogic.management.state.interfaces.JobRetryPolicy;
import com.mivaza.blogic.management.state.interfaces.JobStateManager;
import com.mivaza.blogic.management.state.interfaces.StateTaskDispatcher;
import com.mivaza.common.localization.LMSStatus;
import com.mivaza.dal.dao.model.management.Job;
import com.mivaza.dal.dao.model.management.JobStatus;
import com.mivaza.dal.dao.model.management.JobsRepository;
import com.mivaza.foundations.messaging.MessageStatus;

import java.util.Date;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RetryTaskExecutor extends TaskExecutorBase<RetryTask> {

	@Autowired
	private JobsRepository jobsRepository;

	@Autowired
	private JobStateManager jobStateManager;

	/**
	 * Named dispatcher bean that schedules the produce task returned by the policy.
	 */
	@Resource(name = "state-task-dispatcher")
	private StateTaskDispatcher taskDispatcher;

	private RetryTaskExecutor() {
	}

	/*
	 * (non-Javadoc)
	 * @see com.mivaza.blogic.management.state.interfaces.TaskExecutor#execute(com.mivaza.blogic.management.state.interfaces.StateTask)
	 */
	@Override
	public void execute(RetryTask task) {
		JobStateLogger.debug(this, "handling retry task:" + task);
		JobRetryPolicy policy = task.getPolicy();
		Job job = task.getJob();

		// A missing policy is not skipped; it ends in the same failure path as exhausted retries.
		if (policy == null) {
			JobStateLogger.info(this, "Job retry was requested for job, but no policy is configured! target job:%s",
					job.toShortString());
			failJob(job, "Job retry requested for job with no retry policy configured");
			return;
		}

		// does the retry policy apply here
		ProduceTask produceTask = policy.check(job);

		// The policy returns null when it declines another attempt, which is reported as exhausted
		// retries.
		if (produceTask == null) {
			// done here
			JobStateLogger.info(this, "Job should not be retried! target job:%s", job.toString());
			failJob(job, "job's retries has been exhausted");
		} else {
			JobStateLogger.info(this, "Job should be retried! produce task is dispatched for job:%s", job.toShortString());
			setParentStatusToError(job);
			taskDispatcher.dispatch(produceTask);
		}
	}

	/**
	 * @brief report the job as failed to the state manager
	 * @param job
	 * @param literalMessage
	 */
	private void failJob(Job job, String literalMessage) {
		// The failure goes through the state manager as an internal event keyed by job id, rather
		// than changing the job's status here.
		jobStateManager.handleEvent(new InternalStateEvent(job.getId(), MessageStatus.FAILURE, LMSStatus.JOB_EXECUTION_ERROR,
				literalMessage));
	}
	
	
	/**
	 * Does nothing for a job without a parent; otherwise loads the parent by id and gives it ERROR
	 * status, the current time, and the child's response log and code before saving it.
	 */
	protected void setParentStatusToError(Job concreteJob) {
		// copy the failed child's response onto its parent and mark the parent as error
		if(concreteJob.hasParent()) {
			Job rootJob = this.jobsRepository.get(concreteJob.getParentId());
			rootJob.setStatus(JobStatus.ERROR);
			rootJob.setStatusUpdateDate(new Date());
			rootJob.setResponseLog(concreteJob.getResponseLog());
			rootJob.setResponseCode(concreteJob.getResponseCode());
			
			this.jobsRepository.update(rootJob);
		}
	}
}
