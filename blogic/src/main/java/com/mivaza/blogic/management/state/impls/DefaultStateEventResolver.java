/*
 * Finds the handler wrapper that should process an incoming state event or an existing job. For an
 * event, it looks up the target job through the jobs repository and attaches it to the event. It
 * then derives an ExecutorKey through Utils and fetches the wrapper from the ExecutorsRepository
 * that was set through setExecutorsRepo. The job variant skips the job lookup and builds the key
 * from the job type. A missing job, key or executor each raises LmsStateException with its own
 * status.
 */
package com.mivaza.blogic.management.state.impls;

import com.mivaza.blogic.common.ApplicationContextProvider;
import com.mivaza.blogic.management.state.ExecutorKey;
import com.mivaza.blogic.management.state.ExecutorsRepository;
import com.mivaza.blogic.management.state.JobStateLogger;
import com.mivaza.blogic.management.state.LmsStateException;
import com.mivaza.blogic.management.state.Utils;
import com.mivaza.blogic.management.state.executors.StateEventHandlerWrapper;
import com.mivaza.blogic.management.state.interfaces.StateEvent;
import com.mivaza.blogic.management.state.interfaces.StateEventResolver;
import com.mivaza.common.localization.LMSStatus;
import com.mivaza.common.localization.LMSStatusDef;
import com.mivaza.dal.dao.model.management.Job;
import com.mivaza.dal.dao.model.management.JobsRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class DefaultStateEventResolver implements StateEventResolver {

    @Autowired
    private JobsRepository jobsRepository;

    @Autowired
    private ApplicationContextProvider provider;

    /**
     * This field is not autowired; it must be set through setExecutorsRepo before either
     * getExecutor is called.
     */
    private ExecutorsRepository executorsRepository;

    @Override
    public void setExecutorsRepo(ExecutorsRepository executorsRepository) {
        this.executorsRepository = executorsRepository;
    }

    /**
     * Runs in a new read-only transaction that suspends any caller transaction, so the job read
     * here is separate from the caller's unit of work.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW, readOnly  = true)
    public StateEventHandlerWrapper getExecutor(StateEvent e) {
        /*Resolve job*/
        JobStateLogger.debug(this, "resolving executor for event:\n" + e);
        Job job = resolveJob(e);
        if (job == null) {
            throw new LmsStateException(new LMSStatusDef(LMSStatus.JOB_NOT_FOUND, "unknown"));
        }
        // The event carries the resolved job onward; handlers read it later through getTargetJob.
        e.setTargetJob(job);
        /*resolve executor   key*/
        ExecutorKey key = Utils.getExecutorKey(e);
        if (key == null) {
            JobStateLogger.error(this, "executor key could not be resolved");
            throw new LmsStateException(LMSStatus.JOB_EXECUTION_ERROR);
        }

        /* return the required executor for given task type*/
        StateEventHandlerWrapper eventExecutor = executorsRepository.get(key);
        if (eventExecutor == null) {
            throw new LmsStateException(new LMSStatusDef(
                    LMSStatus.JOB_EVENT_EXECUTOR_NOT_FOUND, job.getType().getName()));
        }

        JobStateLogger.info(this, "resolved event executor (" + eventExecutor.getName() + " for event:" + e );
        return eventExecutor;
    }


    @Override
    public StateEventHandlerWrapper getExecutor(Job job) {
        /*Resolve job*/
        if (job == null) {
            throw new LmsStateException(new LMSStatusDef(LMSStatus.JOB_NOT_FOUND, "unknown"));
        }

        JobStateLogger.debug(this, "resolving executor for job:" + job.toShortString());

        /*resolve executor key*/
        ExecutorKey key = Utils.getExecutorKey(job.getType());
        if (key == null) {
            JobStateLogger.error(this, "executor key could not be resolved");
            throw new LmsStateException(LMSStatus.JOB_EXECUTION_ERROR);
        }

        /* return the required executor for given task type*/
        StateEventHandlerWrapper eventExecutor = executorsRepository.get(key);
        if (eventExecutor == null) {
            JobStateLogger.error(this, "job executor could not be resolved");
            throw new LmsStateException(new LMSStatusDef(
                    LMSStatus.JOB_EVENT_EXECUTOR_NOT_FOUND, job.getType().getName()));
        }

        JobStateLogger.info(this, "resolved job executor (" + eventExecutor.getName() + " for job:" + job.toShortString() );
        return eventExecutor;
    }

    /**
     * Tries identifiers in a fixed order: job id, then request id, then medium message id (matched
     * against sub-jobs), then security token together with destination id. The first identifier
     * that is present decides the lookup even if it finds nothing; the null result is then
     * rejected by getExecutor as JOB_NOT_FOUND.
     */
    private Job resolveJob(StateEvent e) {

        Long jobId = e.getJobId();
        if (jobId != null) {
            JobStateLogger.debug(this, "searching for job by job id=%s",  jobId);
            return jobsRepository.get(jobId);
        }

        String jobRequestId = e.getJobRequestId();
        if (jobRequestId != null) {
            JobStateLogger.debug(this, "searching for job by request id=%s",  jobRequestId);
            return jobsRepository.getByRequestId(jobRequestId);
        }

        String mediumMessageId = e.getMediumMessageId();
        if (mediumMessageId != null) {
            JobStateLogger.debug(this, "searching for job by job message id=%s",  mediumMessageId);
            return jobsRepository.getSubJobByMediumMessageId(mediumMessageId);
        }

        String securityToken = e.getSecurityToken();
        String destId = e.getDestinationId();
        // Both values are needed; a token without a destination id, or the reverse, falls through
        // to JOB_CANNOT_BE_RESOLVED.
        if (securityToken != null && destId != null) {
            JobStateLogger.debug(this, "searching for job by destination id=%s and security token",  destId);
            return jobsRepository.getSubJobBySecurityTokenAndDestId(securityToken, destId);
        }

        throw new LmsStateException(LMSStatus.JOB_CANNOT_BE_RESOLVED);
    }


}
