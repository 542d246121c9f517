/*
 * Holds the job bookkeeping shared by state event handlers: persisting jobs and job steps,
 * creating sub jobs and spawned jobs, and building timeout and produce tasks. A status update
 * writes the job, copies the same status onto the origin step when the job is spawned, and can
 * recurse up the parent chain. A spawned job is linked to its origin through a SPAWNED_JOB step.
 * That step's id goes into the spawned job's arguments, and a later status update reads it back
 * from there to find the step. setConfiguration has to be called before any timeout task is built.
 */
package com.mivaza.blogic.management.state.handlers;

import com.mivaza.api.client.model.management.JobStepType;
import com.mivaza.blogic.management.state.JobStateLogger;
import com.mivaza.blogic.management.state.config.HandlerConfiguration;
import com.mivaza.blogic.management.state.impls.events.SpsCommandStateEvent;
import com.mivaza.blogic.management.state.impls.tasks.ProduceTask;
import com.mivaza.blogic.management.state.impls.tasks.TimeOutTask;
import com.mivaza.blogic.management.state.interfaces.StateEventHandler;
import com.mivaza.blogic.utils.JobUtils;
import com.mivaza.common.localization.LMSStatus;
import com.mivaza.dal.dao.model.management.CommandArgumentsImpl;
import com.mivaza.dal.dao.model.management.Job;
import com.mivaza.dal.dao.model.management.JobImpl;
import com.mivaza.dal.dao.model.management.JobStatus;
import com.mivaza.dal.dao.model.management.JobStep;
import com.mivaza.dal.dao.model.management.JobStepsRepository;
import com.mivaza.dal.dao.model.management.JobType;
import com.mivaza.dal.dao.model.management.JobsRepository;
import com.mivaza.foundations.messaging.JobRequestMessage;
import com.mivaza.foundations.messaging.LmsResponseMessage;
import com.mivaza.foundations.messaging.MessagingTopic;
import com.mivaza.messaging.sps.protocol.commands.RequestCommandArguments;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Basic common operations on jobs
 */
public abstract class StateEventHandlerBase implements StateEventHandler {

    @Autowired
    protected JobsRepository jobsRepository;

    @Autowired
    protected JobStepsRepository jobStepsRepository;

    /**
     * Supplies the job execution timeout. It stays null until setConfiguration is called, so
     * building a timeout task before that throws NullPointerException.
     */
    HandlerConfiguration configuration;

    /**
     * Only read back through getName, which the default finalize log message includes.
     */
    private String name;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public HandlerConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public void setConfiguration(HandlerConfiguration configuration) {
        this.configuration = configuration;
    }

    private TimeOutTask createTimeOutTask(Long targetJobId,List<JobStatus> expectedStatuses) {
        // Seconds are converted to milliseconds, so a 30 second setting gives 30000.
        return new TimeOutTask(configuration.getJobExecutionTimeOutSeconds() * 1000, targetJobId,expectedStatuses);
    }

    protected final TimeOutTask createTimeOutTask(Long targetJobId) {
        // The timeout task is given five statuses as expected: SUCCESS, ERROR, FAILED, ABORTED and
        // SUB_OPTIMAL. IN_PROGRESS and PREPARING are not among them.
        return createTimeOutTask(targetJobId,Arrays.asList(JobStatus.SUCCESS,JobStatus.ERROR,JobStatus.FAILED,JobStatus.ABORTED,JobStatus.SUB_OPTIMAL));
    }


    /**
     * A callback applied to every job reached by performHierarchicalTask.
     */
    protected interface HierarchicalTask {
        public void execute(Job job);
    }

    /**
     * Traversal is depth-first with the job itself handled first. For parent P with sub job S and
     * spawned job X, the order is P, then all of S's subtree, then all of X's subtree. A null
     * collection from the repository is treated as empty.
     */
    protected void performHierarchicalTask(Job job, HierarchicalTask task) {
        // first execute for the current job, then for children, and then for spawned
        task.execute(job);
        // children
        Collection<Job> subJobs = jobsRepository.getSubJobsByParentId(job.getId());
        if (subJobs != null) {
            for (Job subJob : subJobs) {
                performHierarchicalTask(subJob, task);
            }
        }
        // spawned
        Collection<Job> spawnedJobs = jobsRepository.getSpawnedJobsByOriginId(job.getId());
        if (spawnedJobs != null) {
            for (Job spawnedJob : spawnedJobs) {
                performHierarchicalTask(spawnedJob, task);
            }
        }
    }

    protected final Job createSubJob(JobsRepository jobsRepository, Job job) {

        JobStateLogger.debug(this, "Creating sub job from job:" + job.toShortString() + " for job execution");

        Job subJob = JobUtils.createSubJobFromParent(job);
        // The saved instance returned by the repository is handed back, so callers use it for the
        // new id.
        return jobsRepository.save(subJob);

    }

    protected final JobStep createSuccessStep(Job job, JobStepType type) {
        // Records a step named after the step type, always with SUCCESS status.
        return createJobStep(job, type, JobStatus.SUCCESS);
    }

    private JobStep createJobStep(Job job, JobStepType type, JobStatus status) {
        return createJobStep(job,type.getName(),status);
    }
    protected final JobStep createJobStep(Job job,String stepName, JobStatus status) {
        JobStateLogger.debug(this, "Creating '%s' job step for job %s for job execution", stepName, job.toShortString());
        // The step is saved at once with a null description.
        JobStep step = JobUtils.createJobStep(job, stepName, status, null);
        jobStepsRepository.save(step);
        return step;
    }

    protected final ProduceTask createSpawnedJobProduceTask(final Job origin, final JobType spawnedJobType, final String description) {
        return createSpawnedJobProduceTask(origin,spawnedJobType,description,null);
    }

    /**
     * The order matters. The step is saved first so its id exists, and that id is written into the
     * spawned job's arguments. The spawned job is then saved, and the step is updated to point at
     * it. The returned task produces a JOB_REQ message with the spawned job's request id and a
     * null tenant.
     */
    protected final ProduceTask createSpawnedJobProduceTask(final Job origin, final JobType spawnedJobType, final String description,
                                                            RequestCommandArguments cmdArgs) {

        JobStateLogger.debug(this, "Creating spawned job (type=" + spawnedJobType + ") produce task from job:" + origin.toShortString());

        // create a job step that will hold the spawned job data and the status
        JobStep step = JobUtils.createJobStep(origin, JobStepType.SPAWNED_JOB, JobStatus.IN_PROGRESS, description);
        step = jobStepsRepository.save(step);

        // create the spawned job
        if (cmdArgs == null) {
            // Without explicit arguments the origin's command arguments are copied. When the
            // caller does pass arguments, that object is modified by the addArgument calls below.
            cmdArgs = JobUtils.requestCmdArgumentsFromCmdArgs(origin.getCommandArguments());
        }
        // Ids are stored as strings, so step 17 is written as "17".
        cmdArgs.addArgument("origin_job_step_id", Long.toString(step.getId()));
        cmdArgs.addArgument("origin_job_id", Long.toString(origin.getId()));
        Job spawnedJob = createSpawnedJob(origin, spawnedJobType, description, cmdArgs);

        // update the created step with the spawned job data
        step.setSpawnedJob(spawnedJob);
        jobStepsRepository.update(step);

        JobRequestMessage reqMsg = new JobRequestMessage(spawnedJob.getRequestId());

        // produce the message to the queue
        return new ProduceTask(MessagingTopic.JOB_REQ, null, reqMsg);

    }

    /**
     * Builds a new PREPARING job with a random UUID request id. It copies user, tenant and
     * destination id from the origin, records the origin id, and uses one timestamp for all three
     * dates.
     */
    private Job createSpawnedJob(final Job origin, final JobType jobType, final String description, RequestCommandArguments cmdArgs) {

        // make the spawned job
        final Job job = new JobImpl();
        job.setType(jobType);
        job.setDescription(description);
        job.setRequestId(UUID.randomUUID().toString());
        job.setStatus(JobStatus.PREPARING);
        job.setUserId(origin.getUserId());
        job.setTenantName(origin.getTenantName());
        job.setOriginId(origin.getId());

        Date now = new Date();
        job.setStatusUpdateDate(now);
        job.setCreationDate(now);
        job.setUpdateDate(now);

        // now create the command arguments
        CommandArgumentsImpl arguments = JobUtils.commandArgumentsFromRequest(cmdArgs);
        arguments.setDestinationId(origin.getCommandArguments().getDestinationId());

        // update job
        arguments.setJob(job);
        job.setCommandArguments(arguments);

        // save job
        return jobsRepository.save(job);

    }

    protected void failJob(Job job, LMSStatus status, String message, boolean updateParent) {
        // Marks the job FAILED and records the given LMS status and log text.
        updateJobsStatus(new Job[]{job}, JobStatus.FAILED, status, message, updateParent);
    }

    protected void updateJobStatus(Job job, JobStatus jobStatus, boolean updateParent) {
        // Passing null for the LMS status and the message keeps the job's current response code
        // and log.
        updateJobsStatus(new Job[] { job }, jobStatus, null, null, updateParent);
    }

    public void updateJobsStatus(final Job[] jobs, JobStatus jobStatus, boolean updateParent) {
        updateJobsStatus(jobs, jobStatus, null, null, updateParent);
    }

    @Override
    public void updateJobsStatus(final Job[] jobs, JobStatus jobStatus, LMSStatus lmsStatus, String message, boolean updateParent) {
        for (Job job : jobs) {
            updateJobStatus(job, jobStatus, lmsStatus, message, updateParent);
        }
    }

    @Override
    public void updateJobStatus(Job job, JobStatus jobStatus, LMSStatus lmsStatus, String message, boolean updateParent) {
        // The job's fields are changed first and then persisted. The status is saved through
        // updateJobStatusInternal, a spawned job's origin step gets the same status, and the job
        // is updated again. With updateParent set, the parent is loaded and given the same status,
        // code and log, repeating up to the root. A grandchild set to SUCCESS therefore also sets
        // its parent and grandparent to SUCCESS.
        JobStateLogger.info(this, "setting job status: job:%s status: %s", job.toShortString(), jobStatus.name());

        if (lmsStatus != null) {
            job.setResponseCode(lmsStatus.toString());
        }
        if (message != null) {
            job.setResponseLog(message);
        }

        // update the job
        updateJobStatusInternal(job, jobStatus);
        if (JobUtils.isSpawnedJob(job)){
            // The origin step id is read from the job as text and parsed; text that is not a
            // number throws NumberFormatException.
            long originJobStepId = Long.valueOf(JobUtils.getOriginJobStep(job));
            JobStep step = jobStepsRepository.get(originJobStepId);
            step.setStatus(jobStatus);
            jobStepsRepository.update(step);
        }
        jobsRepository.update(job);

        // propagate the status to the parent job
        if (updateParent && job.hasParent()){
            updateJobStatus(jobsRepository.get(job.getParentId()), jobStatus, lmsStatus, message, updateParent);
        }
    }

    /**
     * Sets the job status and status update date and persists the job
     */
    private void updateJobStatusInternal(Job job, JobStatus status) {
        JobStateLogger.info(this, "setting new status for jobjob: %s status: %s", job.toShortString(), status.name());
        job.setStatus(status);
        // The status update date is reset to now on every status change, even when the status
        // stays the same.
        job.setStatusUpdateDate(new Date());
        jobsRepository.saveOrUpdate(job);
    }

    protected String getResponseTupleValue(SpsCommandStateEvent spsStateEvent,String key){
        // Expects the event's response message to be an LmsResponseMessage and returns the payload
        // tuple stored under the given key.
        LmsResponseMessage lmsResponseMessage = (LmsResponseMessage) spsStateEvent.getResponseMessage();
        return lmsResponseMessage.getPayloadTuples().get(key);

    }

    @Override
    public Callable getFinalizeTask(Job job) {
        JobStateLogger.info(this,"job finalization task is not implemented in handler:"+getName());
        // The default is a log line and a null task; handlers that need finalization override
        // this.
        return null;
    }
}
