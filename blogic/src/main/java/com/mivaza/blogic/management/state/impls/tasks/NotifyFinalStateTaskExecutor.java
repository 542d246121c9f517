/*
 * Passes a spawned job's final result back to where it was spawned. The spawned job's command
 * arguments are merged into the origin job, and the origin job step takes the spawned job's
 * status. A SpawnedJobFinalStateNotificationEvent is then handed to the job state manager. The
 * origin job and the step are both saved before the event is raised.
 */
package com.mivaza.blogic.management.state.impls.tasks;

import com.mivaza.blogic.management.state.impls.events.SpawnedJobFinalStateNotificationEvent;
import com.mivaza.blogic.management.state.interfaces.JobStateManager;
import com.mivaza.blogic.utils.JobUtils;
import com.mivaza.dal.dao.model.management.CommandArgumentsImpl;
import com.mivaza.dal.dao.model.management.CommandArgumentsMap;
import com.mivaza.dal.dao.model.management.Job;
import com.mivaza.dal.dao.model.management.JobStep;
import com.mivaza.dal.dao.model.management.JobStepsRepository;
import com.mivaza.dal.dao.model.management.JobsRepository;

import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NotifyFinalStateTaskExecutor extends TaskExecutorBase<NotifyFinalStateTask> {

	@Resource(name="job-state-manager")
	private JobStateManager jobManager;
	@Autowired
	private JobsRepository jobsRepository;
	@Autowired
	private JobStepsRepository jobStepsRepository;
	
	private NotifyFinalStateTaskExecutor(){
	}

	@Override
	public void execute(final NotifyFinalStateTask task){
		Job spawnedJob = task.getSpawnedJob();
		long originJobId = Long.valueOf(JobUtils.getOriginJob(spawnedJob));
		// Both origin ids are resolved before any update, so a failure here leaves the origin job
		// and step unchanged.
		long originJobStepId =  Long.valueOf(JobUtils.getOriginJobStep(spawnedJob));
		updateOriginJobCommandArguments(originJobId,spawnedJob);
		JobStep step = jobStepsRepository.get(originJobStepId);
		step.setStatus(spawnedJob.getStatus());
		jobStepsRepository.update(step);
		jobManager.handleEvent(new SpawnedJobFinalStateNotificationEvent(originJobId,originJobStepId,spawnedJob.getStatus()));
	}

	private void updateOriginJobCommandArguments(final long originJobId, final Job spawnedJob){
		Job origin = jobsRepository.get(originJobId);
		Map<String,String> arguments = spawnedJob.getCommandArguments().getArguments().getArgMap();
		// The two origin keys are removed so they are not copied onto the origin job.
		arguments.remove("origin_job_id");
		arguments.remove("origin_job_step_id");
		CommandArgumentsImpl commandArguments = new CommandArgumentsImpl();
		commandArguments.setArguments(new CommandArgumentsMap(arguments));
		// The origin job's arguments take in the spawned job's remaining ones through copyFrom,
		// and then the origin job is saved.
		origin.getCommandArguments().copyFrom(commandArguments);
		jobsRepository.update(origin);
	}
}
