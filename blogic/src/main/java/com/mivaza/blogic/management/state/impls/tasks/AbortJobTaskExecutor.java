/*
 * Checks that an abort really finished. Starting from the container job's last sub-job, it walks
 * the chain of spawned jobs and collects those whose status is not final. Each collected job, its
 * parent and any job step it was spawned from are set to FAILED, and then the last sub-job is
 * failed once more. When every job is final, it only logs success.
 */
package com.mivaza.blogic.management.state.impls.tasks;

import com.mivaza.blogic.management.state.JobStateLogger;
import com.mivaza.dal.dao.model.management.Job;
import com.mivaza.dal.dao.model.management.JobStatus;
import com.mivaza.dal.dao.model.management.JobStep;
import com.mivaza.dal.dao.model.management.JobStepsRepository;
import com.mivaza.dal.dao.model.management.JobsRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AbortJobTaskExecutor extends TaskExecutorBase<AbortJobTask> {

	private static final Logger logger = LoggerFactory.getLogger(AbortJobTaskExecutor.class);
	@Autowired
	private JobsRepository jobsRepository;
	@Autowired
	private JobStepsRepository jobStepsRepository;

	/**
	 * Spring creates this bean by reflection, so the private constructor does not stop injection.
	 */
	private AbortJobTaskExecutor() {
	}

	@Override
	public void execute(final AbortJobTask task) {
		long jobContainerId = task.getTargetJobId();

		Job containerJob = jobsRepository.get(jobContainerId);
		// Only the most recent sub-job of the container is checked, not earlier attempts.
		Job concreteJob = jobsRepository.getLastSubJobByParentId(containerJob.getId());

		JobStateLogger.info(this, "performing abort check for job:" + containerJob.toShortString());
		List<Job> nonFinalJobs = getNonFinalJobsInHierarchy(concreteJob);
		if (nonFinalJobs.size() > 0) {
			logger.error("not all jobs in hierarchy of job:" + containerJob.toShortString() + " have reached final state!");
			for (Job job : nonFinalJobs) {
				logger.error("Job has not reached final state and status will be set to failed:" + job.toShortString());
				failJobAndParentJob(job);
			}
			// When the list is not empty, the last sub-job is its first entry, so this repeats
			// that job's FAILED update with a new status date.
			failJobAndParentJob(concreteJob);
		} else {
			JobStateLogger.info(this, "job:" + containerJob.toShortString() + " has successfully aborted");
		}
	}

	/**
	 * Recursion stops at a final job: its spawned children are not visited, so a non-final job
	 * under a finished one is not collected. A null job, meaning no sub-job, gives an empty list.
	 */
	private List<Job> getNonFinalJobsInHierarchy(Job job) {
		List<Job> nonFinalJobs = new ArrayList<>();
		if (null != job) {
			JobStateLogger.info(this, "checking if job: " + job.toShortString() +" is candidate for abort");
			if (isNotFinal(job)) {
				nonFinalJobs.add(job);
				List<Job> spawnedJobs = jobsRepository.getSpawnedJobsByOriginId(job.getId());
				if (spawnedJobs != null && spawnedJobs.size() > 0) {
					for (Job spawnedJob : spawnedJobs) {
						nonFinalJobs.addAll(getNonFinalJobsInHierarchy(spawnedJob));
					}
				}
			}
		}
		return nonFinalJobs;
	}

	private boolean isNotFinal(final Job job) {
		JobStatus status = job.getStatus();
		// Final here means FAILED, SUCCESS, ABORTED or SUB_OPTIMAL. Any other status, ERROR
		// included, counts as not final.
		return ((status != JobStatus.FAILED) && (status != JobStatus.SUCCESS) && (status != JobStatus.ABORTED) && (status != JobStatus.SUB_OPTIMAL));
	}

	private final void failJobAndParentJob(Job job) {
		updateJobStatus(job, JobStatus.FAILED);
		if (job.hasParent()) {
			Job rootJob = jobsRepository.get(job.getParentId());
			updateJobStatus(rootJob, JobStatus.FAILED);
		}
		// A job spawned from a step records that step's id under "origin_job_step_id", and that
		// step is marked FAILED as well. A value that is not a number makes parseLong throw.
		String originStepId = job.getCommandArguments().getArgument("origin_job_step_id");
		if (originStepId != null) {
			JobStep step = jobStepsRepository.get(Long.parseLong(originStepId));
			step.setStatus(JobStatus.FAILED);
			this.jobStepsRepository.update(step);
		}
	}

	private final void updateJobStatus(final Job job, final JobStatus status) {
		JobStateLogger.debug("setting job (%s) status to %s", job.toShortString(), status.name());
		job.setStatus(status);
		job.setStatusUpdateDate(new Date());
		jobsRepository.update(job);
	}
}
