/*
 * Aborts a job and the jobs spawned under it. The run starts from the job named by the event and
 * its last sub job, the "concrete" job. It first removes the scheduled tasks of the concrete job's
 * whole spawned tree, whatever their status. If the concrete job is neither final nor in ERROR, it
 * sends an internal ABORT event to each non-final job in that tree and schedules a delayed abort
 * check for the original job. Otherwise it only marks the original job ABORTED in the repository.
 */
package com.mivaza.blogic.management.state.executors;

import com.mivaza.blogic.management.state.JobStateLogger;
import com.mivaza.blogic.management.state.impls.events.InternalStateEvent;
import com.mivaza.blogic.management.state.impls.tasks.AbortJobTask;
import com.mivaza.blogic.management.state.interfaces.JobStateManager;
import com.mivaza.blogic.management.state.interfaces.StateTaskDispatcher;
import com.mivaza.dal.dao.model.management.Job;
import com.mivaza.dal.dao.model.management.JobStatus;
import com.mivaza.dal.dao.model.management.JobsRepository;
import com.mivaza.foundations.messaging.MessageStatus;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup a fresh executor bound to its own event context.
 */
@Component("abort-executor")
@Scope(value = "prototype")
public class AbortExecutor extends EventExecutorBase {

    @Autowired
    private JobsRepository jobsRepository;

    @Autowired
    private JobStateManager jobStateManager;

    @Autowired
    private StateTaskDispatcher taskDispatcher;


    public AbortExecutor(EventExecContext context){
        super(context);
    }

    @Override
    public void run() {
        // The event's job is the parent; the job acted on is its last sub job, found through the
        // repository.
        long jobId = ctx.event().getJobId();
        Job job = jobsRepository.get(jobId);
        Job concreteJob = jobsRepository.getLastSubJobByParentId(job.getId());
        JobStateLogger.info(this,"running abort task for job:" + job.toShortString());

        //remove scheduled tasks in entire hierarchy
        removeAllScheduledTasksInHierarchy(concreteJob);

        //find target job
        if (isCandidate(concreteJob) && concreteJob.getStatus() != JobStatus.ERROR) {
            // Reached only for a concrete job that is not final and not ERROR; a job in ERROR
            // takes the branch that marks the parent ABORTED instead.
            abortRunningJob(concreteJob);
        } else {
            //mark job as aborted
            markJobAsAborted(job);
        }
    }

    private void abortRunningJob(Job job) {
        //look for all aborts in hierarchy
        List<Job> targetJobs = getAllAbortCandidatesInHierarchy(job);

        JobStateLogger.debug(this,"************** abort candidates ****************");
        for (Job targetJob : targetJobs){
            JobStateLogger.info(this, "* Job:" + targetJob.toShortString());
        }
        JobStateLogger.debug(this,"************************************************");

        //try to abort
        List<Long> checkCandidates = new ArrayList<>();
        // Each candidate receives its ABORT through the state manager, one at a time, in the
        // depth-first order that getAllAbortCandidatesInHierarchy produced.
        for (Job targetJob : targetJobs) {
            jobStateManager.handleEvent(new InternalStateEvent(targetJob.getId(), MessageStatus.ABORT));
            checkCandidates.add(targetJob.getId());
        }

        //create check abort task
        long delay;
        // A positive abort timeout is converted from seconds to milliseconds, for example 30
        // becomes 30000. Zero or a negative value falls back to 60000 ms.
        int abortTimeout = ctx.handler().getConfiguration().getAbortTimeout();
        if (abortTimeout > 0){
            delay = abortTimeout*1000; //to milliseconds
        }else{
            delay = 60000l; //default to 1 minute
        }

        // The check task is keyed by the event's job id, which is the parent job, not the concrete
        // sub job that was aborted.
        taskDispatcher.dispatch(new AbortJobTask(ctx.event().getJobId(), delay));
    }

    /**
     * Sets only the status in memory and saves it with update; no events are sent and no tasks are
     * scheduled.
     */
    private void markJobAsAborted(Job job) {
        job.setStatus(JobStatus.ABORTED);
        jobsRepository.update(job);
    }

    /**
     * remove tasks from job hierarchy
     * @param job origin job
     */
    private List<Job> removeAllScheduledTasksInHierarchy(Job job) {

        List<Job> concreteJobs = new ArrayList<>();

        // Walks the spawned tree depth first, removing each job's tasks before descending into the
        // jobs spawned from it. A null job ends that branch.
        if (job != null) {
            //remove tasks
            taskDispatcher.removeTasks(job.getId());

            List<Job> spawnedJobs = getSpawnedJobs(job);
            if (spawnedJobs != null && spawnedJobs.size() > 0) {
                for (Job spawnedJob : spawnedJobs) {
                    concreteJobs.addAll(removeAllScheduledTasksInHierarchy(spawnedJob));
                }
            }
        }

        return concreteJobs;
    }


    /**
     * Collects the job and then its spawned jobs recursively, but only below a job that is itself
     * a candidate. A final job is left out, and so is everything spawned beneath it.
     */
    private List<Job> getAllAbortCandidatesInHierarchy(Job job){

        List<Job> abortCandidates = new ArrayList<>();

        if (job != null) {
            JobStateLogger.info(this,"checking if job: "+ job.toShortString() + " is candidate for abort");
            if (isCandidate(job)) {
                abortCandidates.add(job);

                List<Job> spawnedJobs = getSpawnedJobs(job);
                if (spawnedJobs != null && spawnedJobs.size() > 0) {
                    for (Job spawnedJob : spawnedJobs) {
                        abortCandidates.addAll(getAllAbortCandidatesInHierarchy(spawnedJob));
                    }
                }
            }
        }
        return abortCandidates;
    }

    /**
     * A job is a candidate while its status is not final; ERROR counts as a candidate unless its
     * isFinal says otherwise.
     */
    private boolean isCandidate(Job job) {
        return !job.getStatus().isFinal();
    }

    private List<Job> getSpawnedJobs(Job job) {
        return jobsRepository.getSpawnedJobsByOriginId(job.getId());
    }
}
