/*
 * Shared helpers for retry policies. They find the job whose sub-jobs are counted, which is the
 * parent when the job has one and otherwise the job itself. They also build a delayed ProduceTask
 * that resends that job's request on the JOB_REQ topic. The subclasses shown call setConfiguration
 * on this class before reading their own settings.
 */
package com.mivaza.blogic.management.state.impls.retry;

import com.mivaza.blogic.management.state.impls.tasks.ProduceTask;
import com.mivaza.blogic.management.state.interfaces.JobRetryPolicy;
import com.mivaza.dal.dao.model.management.Job;
import com.mivaza.dal.dao.model.management.JobsRepository;
import com.mivaza.foundations.LmsConfiguration;
import com.mivaza.foundations.messaging.JobRequestMessage;
import com.mivaza.foundations.messaging.MessagingTopic;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class JobRetryPolicyBase implements JobRetryPolicy {

	private LmsConfiguration configuration;
	@Autowired
	private JobsRepository jobsRepository;

	@Override
	public void setConfiguration(LmsConfiguration configuration) {
		this.configuration = configuration;
	}

	/**
	 * Counts the sub-jobs stored under the target job's id. A job without a parent is counted
	 * under its own id.
	 */
	int getNumberOfSubJobs(final Job currentJob) {
		return jobsRepository.getSubJobsByParentId(getTargetJob(currentJob).getId()).size();
	}
	
	/**
	 * Resolves the target the same way getTargetJob does, so a retry re-requests the parent's
	 * request id. The delay is passed on unchanged, in millis as the policies compute it.
	 */
	ProduceTask createProduceTask(final Job currentJob, final long delay) {
		Long jobContainerId = currentJob.getParentId();
		Job targetJob = (jobContainerId != null) ? jobsRepository.get(jobContainerId) : currentJob;

		JobRequestMessage requestMessage = new JobRequestMessage(targetJob.getRequestId());
		return new ProduceTask(delay, MessagingTopic.JOB_REQ, requestMessage);
	}
	
	private Job getTargetJob(final Job currentJob) {
		Long jobContainerId = currentJob.getParentId();
		return (jobContainerId != null) ? jobsRepository.get(jobContainerId) : currentJob;
	}
	
}
