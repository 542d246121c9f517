/*
 * Exposes job management operations: filtered listing, detail lookup with optional sub-jobs and
 * steps, deletion of finished jobs, and an abort control action. Reads and deletes go through
 * JobsRepository, while an abort is handed to a JobStateManager bean as an AbortStateEvent once
 * the job passes its state checks. The createBuilder overloads assemble all DTO output: the
 * three-argument form handles parent and sub-job structure and picks the steps, the two-argument
 * form builds sub-jobs, and the step form maps each JobStep. Command arguments go through
 * filterCommandArgsMap, so keys in argsBlackList never reach a DTO.
 */
package com.mivaza.blogic.management;

import com.google.common.base.Optional;
import com.mivaza.api.client.model.device.command.CommandArgumentsDto;
import com.mivaza.api.client.model.management.JobControlRequestDto;
import com.mivaza.api.client.model.management.JobDto;
import com.mivaza.api.client.model.management.JobDtoList;
import com.mivaza.api.client.model.management.JobStepDto;
import com.mivaza.blogic.common.ApplicationService;
import com.mivaza.blogic.management.state.impls.events.AbortStateEvent;
import com.mivaza.blogic.management.state.interfaces.JobStateManager;
import com.mivaza.common.localization.LMSStatus;
import com.mivaza.common.localization.LMSStatusDef;
import com.mivaza.common.localization.LocalizedMessageDef;
import com.mivaza.common.localization.LocalizedMessageKey;
import com.mivaza.common.localization.MessageFormatter;
import com.mivaza.common.validation.LmsException;
import com.mivaza.common.validation.LmsPreconditions;
import com.mivaza.dal.dao.model.management.CommandArguments;
import com.mivaza.dal.dao.model.management.Job;
import com.mivaza.dal.dao.model.management.JobStatus;
import com.mivaza.dal.dao.model.management.JobStep;
import com.mivaza.dal.dao.model.management.JobsRepository;
import com.mivaza.messaging.sps.protocol.commands.CommandArgsOptions;
import com.sun.jersey.spi.resource.Singleton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Singleton
@Service("lms-jobs-service")
@Transactional
public class JobsService extends ApplicationService {
    private static final Logger logger = LoggerFactory.getLogger(JobsService.class);

    /**
     * Control actions that controlJob accepts, matched by their wire name; ABORT, named "abort",
     * is the only constant.
     */
    private enum JobAction {
        ABORT("abort");

        private String action;

        JobAction(String action) {
            this.action = action;
        }

        public String getActionName() {
            return this.action;
        }

        /**
         * Compares exactly and case-sensitively against each action name. "abort" gives ABORT,
         * while "Abort" or an unknown name gives null, which controlJob turns into a
         * JOB_COMMAND_NOT_SUPPORTED error.
         */
        public static JobAction fromName(String actionName) {
            for (JobAction action : values()) {
                if (action.getActionName().equals(actionName)) {
                    return action;
                }
            }
            return null;
        }
    }

    /**
     * Filter out private job arguments from public job details
     */
    private static final List<String> argsBlackList = new ArrayList<String>() {{
        // The double-brace initializer fills the list once, when the class loads, with the four
        // FOTA trigger payload keys for URL CRC32, authentication key, encryption key and
        // signature.
        add(CommandArgsOptions.FotaTriggerPayload.URL_CRC32.getKey());
        add(CommandArgsOptions.FotaTriggerPayload.FILE_AUTHENTICATION_KEY.getKey());
        add(CommandArgsOptions.FotaTriggerPayload.FILE_ENCRYPTION_KEY.getKey());
        add(CommandArgsOptions.FotaTriggerPayload.FILE_SIGNATURE.getKey());
    }};

    @Autowired
    private JobsRepository jobsRepository;

    /**
     * Each filter left null is passed to the repository as an absent Optional. The results are
     * mapped without sub-jobs or steps.
     */
    @Transactional(readOnly = true)
    public JobDtoList listJobs(Long lastJobId, String execType, String status, String spsId, Integer pageSize) {
        // The status text is turned into its JobStatus constant and back through name(), so the
        // repository receives the enum's own name rather than the caller's spelling.
        if (status != null) {
            JobStatus jobStatus = JobStatus.fromString(status);
            status = jobStatus.name();
        }

        Optional<Long> idOptional = Optional.fromNullable(lastJobId);
        Optional<String> execTypeOptional = Optional.fromNullable(execType);
        Optional<String> statusOptional = Optional.fromNullable(status);
        Optional<Integer> pageSizeOptional = Optional.fromNullable(pageSize);
        Optional<String> spsIdOptional = Optional.fromNullable(spsId);

        Collection<Job> jobs = jobsRepository.getJobs(idOptional, pageSizeOptional, execTypeOptional, statusOptional, spsIdOptional);

        return toJobDtoList(jobs.iterator());
    }

    /**
     * Sub-jobs are fetched only when includeSubJobs is Boolean.TRUE. A null or false value leaves
     * subJobs null, and toJobDto turns that into an absent Optional. An id with no job raises
     * OBJECT_NOT_FOUND.
     */
    public JobDto getJobDetails(String id, Boolean includeSubJobs, Boolean showSteps) {
        logger.info("Getting job details by Id={}.", id);

        Job job = jobsRepository.get(getJobId(id));
        if (job == null) {
            String localizedType = MessageFormatter.formatMessage(LocalizedMessageKey.TYPE_JOB);
            throw new LmsException(
                    new LocalizedMessageDef(LocalizedMessageKey.ERROR_REASON_NOT_FOUND, localizedType, "id", id),
                    new LMSStatusDef(LMSStatus.OBJECT_NOT_FOUND, localizedType));
        }

        Collection<Job> subJobs = null;
        if (includeSubJobs == Boolean.TRUE) {
            subJobs = jobsRepository.getSubJobsByParentId(job.getId());
        }
        return toJobDto(job, subJobs, showSteps);
    }

    /**
     * An id with no job is ignored without error. An existing job is deleted only once its status
     * is final; otherwise JOB_DELETE_NOT_ALLOWED is thrown with the job id.
     */
    public void deleteJob(String id) {
        logger.info("Deleting a job with Id={}.", id);

        Job job = jobsRepository.get(getJobId(id));
        if (job != null) {
            if (!job.getStatus().isFinal()) {
                throw new LmsException(LMSStatus.JOB_DELETE_NOT_ALLOWED,
                        new LocalizedMessageDef(LocalizedMessageKey.JOB_STILL_RUNNING, job.getId()));
            }
            job.getUserId();
            jobsRepository.delete(job);
        }
    }

    /**
     * The null check runs first, so a missing id reports MISSING_PARAMETER; an id that is present
     * but not numeric then fails with INVALID_PARAMETER.
     */
    private Long getJobId(String id) {
        LmsPreconditions.checkNotNull(id, new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "job id");
        return LmsPreconditions.checkStringAsLongId(id,
                new LMSStatusDef(LMSStatus.INVALID_PARAMETER, "job id", id), "job id");
    }

    /**
     * Checks jobId, then the request, then the action name, each failing with MISSING_PARAMETER
     * when null. ABORT is the only JobAction, so any recognized name goes straight to abort.
     */
    public void controlJob(String jobId, JobControlRequestDto request) {
        LmsPreconditions.checkNotNull(jobId, new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "job id");
        LmsPreconditions.checkNotNull(request, new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "control request");

        String actionName = request.getAction();
        LmsPreconditions.checkNotNull(actionName, new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "action name");

        JobAction action = JobAction.fromName(actionName);
        if (action == null) {
            throw new LmsException(
                    new LocalizedMessageDef(LocalizedMessageKey.JOB_COMMAND_NOT_SUPPORTED, actionName),
                    new LMSStatusDef(LMSStatus.JOB_EXECUTION_ERROR));
        }

        abort(jobId);
    }

    /**
     * Rejections are checked in this order: unknown job (JOB_NOT_FOUND), final status, already
     * ABORTING, and a non-null origin id, which marks a job that is not top level. The last three
     * all report JOB_COMMAND_NOT_SUPPORTED for "abort".
     */
    private void abort(String jobId) {
        logger.info("Aborting job with Id:{}", jobId);

        // The state manager is looked up from the inherited application context on every call
        // rather than injected.
        final JobStateManager jobStateManager = applicationContext.getBean(JobStateManager.class);

        final Job job = jobsRepository.get(getJobId(jobId));
        if (job == null) {
            throw new LmsException(
                    new LocalizedMessageDef(LocalizedMessageKey.JOB_CANNOT_BE_RESOLVED),
                    new LMSStatusDef(LMSStatus.JOB_NOT_FOUND, "(id=" + jobId + ")"));
        }

        if (job.getStatus().isFinal()) {
            throw new LmsException(
                    new LocalizedMessageDef(LocalizedMessageKey.JOB_IN_FINAL_STATE),
                    new LMSStatusDef(LMSStatus.JOB_COMMAND_NOT_SUPPORTED, "abort"));
        }

        if (job.getStatus() == JobStatus.ABORTING) {
            throw new LmsException(
                    new LocalizedMessageDef(LocalizedMessageKey.JOB_ALREADY_ABORTING),
                    new LMSStatusDef(LMSStatus.JOB_COMMAND_NOT_SUPPORTED, "abort"));
        }

        if (job.getOriginId() != null) {
            throw new LmsException(
                    new LocalizedMessageDef(LocalizedMessageKey.JOB_NOT_A_TOP_LEVEL),
                    new LMSStatusDef(LMSStatus.JOB_COMMAND_NOT_SUPPORTED, "abort"));
        }

        // jobId has already passed getJobId's numeric check, so parseLong here receives an id that
        // is known to parse.
        jobStateManager.handleEvent(new AbortStateEvent(Long.parseLong(jobId)));
    }

    /**
     * List entries are built with both Optionals absent, so they carry no sub-jobs and no steps.
     */
    private JobDtoList toJobDtoList(Iterator<Job> jobs) {
        List<JobDto> jobDtos = new ArrayList<>();
        while (jobs.hasNext()) {
            jobDtos.add(toJobDto(jobs.next()));
        }
        return new JobDtoList(jobDtos);
    }

    private List<JobStepDto> toJobStepDtoList(Iterator<JobStep> jobSteps) {
        List<JobStepDto> jobStepDtos = new ArrayList<>();
        while (jobSteps.hasNext()) {
            jobStepDtos.add(toJobStepDto(jobSteps.next()));
        }
        return jobStepDtos;
    }

    /**
     * Each sub-job is built through the two-argument overload. Nesting therefore stops at one
     * level, and sub-jobs get no parentId, but they still show their own steps when showSteps is
     * true.
     */
    public JobDto.Builder<?> createBuilder(Job targetJob, Optional<Iterable<Job>> subJobs,
                                           Optional<Boolean> showSteps) {
        List<JobDto> subJobsDto = null;
        if (subJobs.isPresent()) {
            subJobsDto = new ArrayList<>();
            for (Job subJob : subJobs.get()) {
                subJobsDto.add(createBuilder(subJob, showSteps).build());
            }
        }

        JobDto.Builder builder = JobDto.builder()
                .id(String.valueOf(targetJob.getId()))
                .name(targetJob.getType().toString())
                .requestId(targetJob.getRequestId())
                .responseCode(targetJob.getResponseCode())
                .responseLog(targetJob.getResponseLog())
                .status(targetJob.getStatus().toString())
                .creationDate(targetJob.getCreationDate())
                .updateDate(targetJob.getUpdateDate())
                .description(targetJob.getDescription())
                .userId(String.valueOf(targetJob.getUserId()))
                .subJobs(subJobsDto);

        // Which steps are shown depends on where the job sits. A job with a parent shows its own
        // steps. A top-level job shows steps only when showSteps is true and no sub-jobs were
        // requested, and it takes them from its latest sub-job. For example, getJobDetails(id,
        // false, true) on a parent puts the last sub-job's steps on the parent, while
        // getJobDetails(id, true, true) leaves the parent's steps null and puts steps on each
        // sub-job.
        if (targetJob.hasParent()) {
            builder.parentId(targetJob.getParentId().toString());
            if (showSteps.isPresent() && showSteps.get()) {
                builder.steps(toJobStepDtoList(targetJob.getSteps().iterator()));
            } else {
                builder.steps(null);
            }
        } else {
            if (showSteps.isPresent() && showSteps.get() == true && (subJobs.isPresent() == false)) {
                Job subJob = jobsRepository.getLastSubJobByParentId(targetJob.getId());
                builder.steps(toJobStepDtoList(subJob.getSteps().iterator()));
            } else
                builder.steps(null);
        }

        // Arguments are attached only when the job has a CommandArguments entity that reports
        // arguments; otherwise the DTO's arguments stay unset.
        CommandArguments cmdArgs = targetJob.getCommandArguments();
        if ((cmdArgs != null) && (cmdArgs.hasArguments())) {
            builder.arguments(new CommandArgumentsDto(String.valueOf(cmdArgs.getId()), cmdArgs.getCreationDate(), cmdArgs.getUpdateDate(), filterCommandArgsMap(cmdArgs.getArguments().getArgMap())));
        }
        return builder;
    }

    /**
     * Filter out sensitive args from details map
     * @param orig original map
     * @return filtered map
     */
    private Map<String, String> filterCommandArgsMap(Map<String, String> orig) {
        // A null map gives null. Otherwise a new map is built and orig is left as it was: for a
        // map holding "a"->"1" and the FOTA file signature key, the result holds only "a"->"1".
        // Dropped keys are logged by name, never with their values.
        if (orig == null) {
            return null;
        }
        Map<String, String> filtered = new HashMap<>();
        for (Map.Entry<String,String> entry : orig.entrySet()) {
            if (!argsBlackList.contains(entry.getKey())) {
                filtered.put(entry.getKey(), entry.getValue());
            } else {
                logger.info("*** " + entry.getKey() + " is filtered out");
            }
        }

        return filtered;
    }

    /**
     * Builds a flat job view with no sub-jobs and no parentId. Steps come from the job itself, and
     * only when showSteps is present and true. Arguments are handled as in the three-argument
     * overload.
     */
    public JobDto.Builder<?> createBuilder(Job job, Optional<Boolean> showSteps) {
        final JobDto.Builder builder = JobDto.builder()
                .id(String.valueOf(job.getId()))
                .name(job.getType().toString())
                .requestId(job.getRequestId())
                .responseCode(job.getResponseCode())
                .responseLog(job.getResponseLog())
                .status(job.getStatus().toString())
                .creationDate(job.getCreationDate())
                .updateDate(job.getUpdateDate())
                .description(job.getDescription())
                .userId(String.valueOf(job.getUserId()))
                .steps(showSteps.isPresent() && showSteps.get() == true ? toJobStepDtoList(job.getSteps().iterator()) : null);

        CommandArguments cmdArgs = job.getCommandArguments();
        if ((cmdArgs != null) && (cmdArgs.hasArguments())) {
            builder.arguments(new CommandArgumentsDto(String.valueOf(cmdArgs.getId()), cmdArgs.getCreationDate(), cmdArgs.getUpdateDate(), filterCommandArgsMap(cmdArgs.getArguments().getArgMap())));
        }
        return builder;
    }

    /**
     * spawnedJobId is set only for a step that launched another job; other steps leave it unset.
     */
    public JobStepDto.Builder<?> createBuilder(JobStep step) {
        final JobStepDto.Builder dtoBuilder = JobStepDto.builder()
                .id(String.valueOf(step.getId()))
                .name(step.getName())
                .description(step.getDescription())
                .status(step.getStatus().toString())
                .creationDate(step.getCreationDate())
                .updateDate(step.getUpdateDate());

        if (step.getSpawnedJob() != null) {
            dtoBuilder.spawnedJobId(step.getSpawnedJob().getId());
        }
        return dtoBuilder;
    }

    private JobDto toJobDto(Job job) {
        return createBuilder(job, Optional.<Iterable<Job>>absent(), Optional.<Boolean>absent()).build();
    }

    private JobStepDto toJobStepDto(JobStep step) {
        return createBuilder(step).build();
    }

    /**
     * Wraps the nullable Iterable and Boolean in Optionals, so a null subJobs or showSteps behaves
     * the same as not asking for them.
     */
    private JobDto toJobDto(Job job, Iterable<Job> subJobs, Boolean showSteps) {
        return createBuilder(job, Optional.fromNullable(subJobs), Optional.fromNullable(showSteps)).build();
    }
}
