/*
 * Runs the finalize callables of a job and of every job spawned from it in parallel. It records
 * the outcome as a FINALIZATION job step and lowers a successful job to SUB_OPTIMAL when any
 * finalization failed. Callables come from each job's event-resolver handler and are gathered
 * depth-first through the spawned-job tree. When no job yields a callable, no step is saved and
 * the job status is left as it is.
 */
package com.mivaza.blogic.management.state.impls.tasks;

import com.mivaza.api.client.model.management.JobStepType;
import com.mivaza.blogic.management.state.JobStateLogger;
import com.mivaza.blogic.management.state.executors.StateEventHandlerWrapper;
import com.mivaza.blogic.management.state.interfaces.StateEventResolver;
import com.mivaza.blogic.utils.JobUtils;
import com.mivaza.dal.dao.model.management.Job;
import com.mivaza.dal.dao.model.management.JobStatus;
import com.mivaza.dal.dao.model.management.JobStep;
import com.mivaza.dal.dao.model.management.JobStepsRepository;
import com.mivaza.dal.dao.model.management.JobsRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FinalizeJobTaskExecutor extends TaskExecutorBase<FinalizeJobTask> {

	@Autowired
	private StateEventResolver eventResolver;
	@Autowired
	private JobsRepository jobsRepository;
	@Autowired
	private JobStepsRepository jobStepsRepository;

	private FinalizeJobTaskExecutor(){}

	@Override
	public void execute(final FinalizeJobTask task){
		Job job = task.getTargetJob();
		JobStateLogger.info(this, "running finalization task fo job:"+job.toShortString());
		JobStep step = null;
		// Only the target job is the root here; its spawned descendants are added by recursion.
		List<Callable<FinalizeTaskResult>> callables = getFinalizationTasks(Arrays.asList(job));
		if (callables != null && callables.size() > 0){
			// One thread per callable, so all of them run at once. The pool is shut down on every
			// path and never reused.
			ExecutorService es = Executors.newFixedThreadPool(callables.size());
			try {
				// invokeAll blocks until every callable has completed, so the futures are already
				// done when they are read.
				List<Future<FinalizeTaskResult>> futures = es.invokeAll(callables);
				es.shutdown();
				try {
					es.awaitTermination(1,TimeUnit.MINUTES);
					List<String> messages = new ArrayList<>();
					for (Future<FinalizeTaskResult> f: futures){
						// get rethrows a callable's exception as ExecutionException. That sends
						// the whole batch to the time-out branch, even when the other results
						// succeeded.
						FinalizeTaskResult result = f.get();
						if (!result.isSucceeded()) {
							messages.add(result.getMessage());
						}
					}
					if (messages.size() > 0 ){
						String description = "";
						for (String m : messages){
							description = description + m+";";
						}
						// Drops the trailing separator: the messages "a" and "b" build "a;b;",
						// which becomes "a;b".
						description = description.substring(0,description.length()-1);

						step = JobUtils.createJobStep(job, JobStepType.FINALIZATION, JobStatus.ERROR,description);
					}else{
						step = JobUtils.createJobStep(job, JobStepType.FINALIZATION, JobStatus.SUCCESS,"finalization stage ended successfully");
					}
				} catch (InterruptedException | ExecutionException e) {
					JobStateLogger.error(this, "timeout waiting for all finalization tasks to finish. target job:"+job.toShortString());
					step = JobUtils.createJobStep(job, JobStepType.FINALIZATION, JobStatus.ERROR,"finalization tasks time out");
				}
			} catch (InterruptedException e) {
				es.shutdown();
				JobStateLogger.error(this, "Exception while running finalization tasks. target job:"+job.toShortString(),e);
				step = JobUtils.createJobStep(job, JobStepType.FINALIZATION, JobStatus.ERROR,"error running finalization tasks:"+e.getMessage());
			}
			// Reached only when callables existed. step is non-null here because every branch
			// above assigns it.
			jobStepsRepository.save(step);
		}
		JobStatus jobStatus = null;
		// Only a SUCCESS finish combined with a failed finalization changes the job, which becomes
		// SUB_OPTIMAL on the job and its parent. A FAILED job keeps its status even when
		// finalization reports errors.
		if (step != null && step.getStatus() == JobStatus.ERROR && task.getFinishStatus() == JobStatus.SUCCESS){
			jobStatus = JobStatus.SUB_OPTIMAL;
		}
		if (jobStatus != null){
			updateJobAndParentJobStatus(job,jobStatus );
		}
	}

	/**
	 * Depth-first: a job's own callable comes before those of its spawned jobs. Jobs whose handler
	 * returns a null callable add nothing themselves, but their spawned jobs are still visited.
	 */
	private List<Callable<FinalizeTaskResult>> getFinalizationTasks(List<Job> jobs){
		List<Callable<FinalizeTaskResult>> callables = new ArrayList<>();
		for (Job j : jobs){
			StateEventHandlerWrapper executor = eventResolver.getExecutor(j);
			Callable c = executor.getFinalizeTask(j);
			if (c!=null){
				callables.add(c);
			}
			Collection<Job> subs = getSpawnedJobs(j);
			if (subs != null && subs.size() > 0){
				callables.addAll(getFinalizationTasks(new ArrayList<>(subs)));
			}
		}
		return callables;
	}

	private List<Job> getSpawnedJobs(final Job job){
		return jobsRepository.getSpawnedJobsByOriginId(job.getId());
	}

	/**
	 * The parent update keeps the container job's status in line with its concrete sub-job.
	 */
	private final void updateJobAndParentJobStatus(Job concreteJob, JobStatus status) {
		updateJobStatus(concreteJob, status);
		if (concreteJob.hasParent()) {
			Job rootJob = this.jobsRepository.get(concreteJob.getParentId());
			updateJobStatus(rootJob, status);
		}
	}

	private final void updateJobStatus(Job job, JobStatus status) {
		JobStateLogger.info("setting job (%s) status to %s", job.toShortString(), status.name());
		job.setStatus(status);
		job.setStatusUpdateDate(new Date());
		this.jobsRepository.update(job);
	}
}
