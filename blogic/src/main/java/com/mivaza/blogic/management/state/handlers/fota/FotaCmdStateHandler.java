/*
 * Runs one job type through its states, as a chain of spawned jobs. On preparing, the unit serial
 * is matched against managed units, or an unmanaged record is created, and a sub-job is made that
 * first spawns an S3 upload. While in progress, each successful spawned-job notification starts
 * the next link: set data APN, set self-invoked SMS destination, set URL, set battery currency,
 * then trigger. A FAILED link ends the job with ERROR. Unit status reports then record steps and
 * settle the final outcome. Timeouts mark unfinished jobs in the hierarchy as ERROR. Abort spawns
 * an abort job whose result sets ABORTED or FAILED.
 */
package com.mivaza.blogic.management.state.handlers.fota;

import com.mivaza.api.client.model.management.JobStepType;
import com.mivaza.blogic.management.state.JobStateLogger;
import com.mivaza.blogic.management.state.StateHandlingResponse;
import com.mivaza.blogic.management.state.handlers.StateEventHandlerBase;
import com.mivaza.blogic.management.state.impls.events.InternalStateEvent;
import com.mivaza.blogic.management.state.impls.events.SpawnedJobFinalStateNotificationEvent;
import com.mivaza.blogic.management.state.impls.events.SpsCommandStateEvent;
import com.mivaza.blogic.management.state.impls.tasks.FinalizeJobTask;
import com.mivaza.blogic.management.state.impls.tasks.ProduceTask;
import com.mivaza.blogic.management.state.interfaces.StateEvent;
import com.mivaza.blogic.management.state.interfaces.StateTaskDispatcher;
import com.mivaza.blogic.utils.JobUtils;
import com.mivaza.common.localization.LMSStatus;
import com.mivaza.dal.dao.model.device.ComponentType;
import com.mivaza.dal.dao.model.device.Unit;
import com.mivaza.dal.dao.model.device.UnitsRepository;
import com.mivaza.dal.dao.model.fota.UnManagedUnit;
import com.mivaza.dal.dao.model.fota.UnManagedUnitImpl;
import com.mivaza.dal.dao.model.fota.UnManagedUnitsRepository;
import com.mivaza.dal.dao.model.management.Job;
import com.mivaza.dal.dao.model.management.JobStatus;
import com.mivaza.dal.dao.model.management.JobStep;
import com.mivaza.dal.dao.model.management.JobType;
import com.mivaza.foundations.messaging.FotaStatus;
import com.mivaza.foundations.messaging.FotaStatusMessage;
import com.mivaza.foundations.messaging.LmsResponseMessage;
import com.mivaza.foundations.messaging.MessageStatus;
import com.mivaza.messaging.sps.protocol.commands.CommandArgsOptions;
import com.mivaza.messaging.sps.protocol.commands.RequestCommandArguments;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * the fota job handler
 */
@Component("Fota")
@Scope("prototype")
@Transactional
public class FotaCmdStateHandler extends StateEventHandlerBase 
{
    /**
     * Looks up managed units by serial, both when preparing and when writing component versions
     * after an IDLE report.
     */
    @Autowired
    private UnitsRepository unitsRepository;
    /**
     * Looked up during preparing, and written to only when the serial is in neither repository.
     */
    @Autowired
    private UnManagedUnitsRepository unManagedUnitsRepository;
    /**
     * Used only to drop tasks still queued for a trigger job that a unit status report has already
     * overtaken.
     */
    @Autowired
    private StateTaskDispatcher taskDispatcher;

    /**
     * Clears any earlier response log and code and stores the job's own id as an argument.
     * Resolves where commands go, then creates the sub-job that carries the process token and the
     * first spawned job.
     */
    public StateHandlingResponse handlePreparing(StateEvent e)
    {
        Job job = e.getTargetJob();
        job.setResponseLog(null);
        job.setResponseCode(null);
        String serial = job.getArgument(CommandArgsOptions.FotaPayload.UNIT_SERIAL.getKey());

        job.addArgument(CommandArgsOptions.FotaPayload.FOTA_JOB_ID.getKey(), String.valueOf(job.getId()));

        // For a managed unit, the destination becomes the stored phone number, and the serial is
        // taken from the stored record rather than from the argument.
        Unit managedUnit = unitsRepository.getEntityBySerialNumber(serial);
        if (managedUnit != null)
        {
            job.addArgument(CommandArgsOptions.FotaPayload.MANAGED_UNIT.getKey(), "true");
            job.getCommandArguments().setDestinationId(managedUnit.getPhoneNumber());
            job.getCommandArguments().setUnitSerial(managedUnit.getSerialNumber());
        }
        else
        {
            // Unknown serials are flagged unmanaged. A record is created only when none exists
            // yet, so repeated runs for one serial do not add duplicates.
            job.addArgument(CommandArgsOptions.FotaPayload.MANAGED_UNIT.getKey(), "false");

            UnManagedUnit unManagedUnit = unManagedUnitsRepository.getBySerial(serial);
            if (unManagedUnit == null)
            {
                JobStateLogger.info(this, String.format("managed unit with serial number %s does not exists and will be created", serial));
                createNewUnmanagedUnit(serial);
            }
        }

        // The process token is the sub-job's id converted to text. For example, id 4521 gives
        // "4521". The Integer.parseInt round trip throws NumberFormatException once the id exceeds
        // the int range.
        Job jobExecution = createSubJob(jobsRepository, job);
        jobExecution.addArgument(CommandArgsOptions.FotaTriggerPayload.PROCESS_TOKEN.getKey(), Integer.parseInt(jobExecution.getId() + "") + "");
        
        createSuccessStep(jobExecution, JobStepType.JOB_CREATED);

        // The S3 upload is spawned from the sub-job. Later links in handleInprogress are spawned
        // from the event's target job.
        ProduceTask spawnedJobProduceTask = createSpawnedJobProduceTask(jobExecution, JobType.FOTA_S3_UPLOAD, "FOTA S3 upload spawned job");

        // Both jobs move to IN_PROGRESS together. The response carries the first produce task and
        // a timeout task keyed by the sub-job id.
        updateJobsStatus(new Job[] { job, jobExecution }, JobStatus.IN_PROGRESS, false);
        return StateHandlingResponse.create(spawnedJobProduceTask, createTimeOutTask(jobExecution.getId()));
    }

    /**
     * Dispatches on the event class. It returns null for unmatched event classes, for spawned
     * types outside the chain, and after a timeout has been handled.
     */
    public StateHandlingResponse handleInprogress(final StateEvent e)
    {
        Job job = e.getTargetJob();
        if (e instanceof SpawnedJobFinalStateNotificationEvent)
        {
            SpawnedJobFinalStateNotificationEvent notificationEvent = (SpawnedJobFinalStateNotificationEvent) e;

            // The origin step id leads back to the step that spawned the finished job. That job's
            // type picks the next link of the chain.
            long stepId = notificationEvent.getOriginJobStepId();
            JobStep step = jobStepsRepository.get(stepId);
            Job spawnedJob = step.getSpawnedJob();

            switch (spawnedJob.getType())
            {
            case FOTA_S3_UPLOAD:
            {
                return handleS3UploadJobNotification(job, spawnedJob, notificationEvent);
            }
            case FOTA_SET_DATA_APN:
            {
                return handleSetDataAPNNotification(job, spawnedJob, notificationEvent);
            }
            case SET_SELF_INVOKED_SMS_DESTINATION:
            {
                return handleSetSelfInvokedSmsDestNotification(job, spawnedJob, notificationEvent);
            }
            case FOTA_SET_URL:
            {
                return handleSetUrlJobNotification(job, spawnedJob, notificationEvent);
            }
            case SET_BATTERY_CURRENCY:
            {
                return handleSetBatteryJobNotification(job, spawnedJob, notificationEvent);
            }
            case FOTA_TRIGGER:
            {
                return handleTriggerJobNotification(job, spawnedJob, notificationEvent);
            }
            default:
                break;
            }
        }
        else if (e instanceof InternalStateEvent)
        {
            Job targetJob = e.getTargetJob();
            MessageStatus messageStatus = e.getMessageStatus();
            // Only an ERROR status carrying JOB_TIMEOUT_ERROR acts. Other internal events fall
            // through to null.
            if (messageStatus == MessageStatus.ERROR && e.getMessage() == LMSStatus.JOB_TIMEOUT_ERROR)
            {
                JobStateLogger.error(this, "Fota job timeout error!!!");
                // The task runs across the job hierarchy and sets ERROR only on jobs that are not
                // yet final, so finished children keep their outcome.
                performHierarchicalTask(targetJob, new HierarchicalTask()
                {
                    @Override
                    public void execute(Job job)
                    {
                        if (!job.getStatus().isFinal())
                        {
                            updateJobStatus(job, JobStatus.ERROR, LMSStatus.JOB_TIMEOUT_ERROR, "job has not reached final state within expected time", true);
                        }
                    }
                });
            }
        }
        else if (e instanceof SpsCommandStateEvent)
        {
            SpsCommandStateEvent commandStateEvent = (SpsCommandStateEvent) e;

            // The cast expects a response message of this type. Any other type throws
            // ClassCastException.
            LmsResponseMessage responseMessage = (LmsResponseMessage) commandStateEvent.getResponseMessage();
            return handleStatusEvent(job, responseMessage);
        }

        return null;
    }

    /**
     * Only spawns the abort job. Status changes wait until its outcome reaches handleAborting.
     */
    public StateHandlingResponse handleAbort(StateEvent e)
    {
        ProduceTask spawnedJobProduceTask = createSpawnedJobProduceTask(e.getTargetJob(), JobType.FOTA_ABORT, "FOTA abort spawned job");
        return StateHandlingResponse.create(spawnedJobProduceTask);
    }
    
    /**
     * Acts only on notifications whose spawned job is FOTA_ABORT, and returns an empty response
     * for everything else. The step takes the notified status. SUCCESS then makes the job ABORTED,
     * and any other status makes it FAILED with the notification message.
     */
    public StateHandlingResponse handleAborting(StateEvent e)
    {
        StateHandlingResponse result = StateHandlingResponse.create();

        if (e instanceof SpawnedJobFinalStateNotificationEvent)
        {
            SpawnedJobFinalStateNotificationEvent notificationEvent = (SpawnedJobFinalStateNotificationEvent) e;

            long stepId = notificationEvent.getOriginJobStepId();
            JobStep step = jobStepsRepository.get(stepId);
            Job spawnedJob = step.getSpawnedJob();

            if (spawnedJob.getType() == JobType.FOTA_ABORT)
            {
                Job job = e.getTargetJob();
                JobStateLogger.info(this, "Handling spawned job status notification event:\ntarget job:" + job.toShortString() + "\ntarget step" + step);

                step.setStatus(notificationEvent.getJobStatus());
                jobStepsRepository.update(step);

                if (notificationEvent.getJobStatus() == JobStatus.SUCCESS)
                {
                    JobStateLogger.info(this, "fota job:" + job.toShortString() + " have successfully aborted!");
                    updateJobStatus(job, JobStatus.ABORTED, true);
                }
                else
                {
                    JobStateLogger.info(this, "fota job:" + job.toShortString() + " abort has failed!");
                    updateJobStatus(job, JobStatus.FAILED, notificationEvent.getMessage(), null,true);
                }
            }
        }
        
        return result;
    }

    /**
     * Shared failure path for every link. It finalizes the job as ERROR and copies the spawned
     * job's response log onto it as the detail, so the cause shows on the parent.
     */
    private StateHandlingResponse handleSpawnedJobFailure(Job job, Job spawnedJob, SpawnedJobFinalStateNotificationEvent notificationEvent)
    {
        StateHandlingResponse result = StateHandlingResponse.create(new FinalizeJobTask(job, JobStatus.ERROR));
        updateJobStatus(job, JobStatus.ERROR, notificationEvent.getMessage(), spawnedJob.getResponseLog(), true);
        return result;
    }

    private StateHandlingResponse handleS3UploadJobNotification(Job job, Job spawnedJob, SpawnedJobFinalStateNotificationEvent notificationEvent)
    {
        StateHandlingResponse result;
        // Only FAILED counts as failure here and in each link below. Any other notified status
        // advances the chain.
        if (notificationEvent.getJobStatus() == JobStatus.FAILED)
        {
            result = handleSpawnedJobFailure(job, spawnedJob, notificationEvent);
        }
        else
        {
            ProduceTask spawnedJobProduceTask = createSpawnedJobProduceTask(job, JobType.FOTA_SET_DATA_APN, "FOTA set data APN spawned job");
            result = StateHandlingResponse.create(spawnedJobProduceTask);
        }
        return result;
    }

    private StateHandlingResponse handleSetDataAPNNotification(Job job, Job spawnedJob, SpawnedJobFinalStateNotificationEvent notificationEvent)
    {
        StateHandlingResponse result;

        if (notificationEvent.getJobStatus() == JobStatus.FAILED)
        {
            result = handleSpawnedJobFailure(job, spawnedJob, notificationEvent);
        }
        else
        {
            // The request arguments start from the job's command arguments, with destination mask
            // 1 added for the SMS destination job.
            RequestCommandArguments cmdArgs = JobUtils.requestCmdArgumentsFromCmdArgs(job.getCommandArguments());
            cmdArgs.addArgument(CommandArgsOptions.SetSelfInvokedSMSDestPayload.DESTINATION_MASK.getKey(), Short.toString((short) 1));

            ProduceTask spawnedJobProduceTask = createSpawnedJobProduceTask(job, JobType.SET_SELF_INVOKED_SMS_DESTINATION, "register sms notification from unit spawned job", cmdArgs);
            result = StateHandlingResponse.create(spawnedJobProduceTask);
        }
        return result;
    }

    /**
     * A successful SMS destination registration leads to the set URL job.
     */
    private StateHandlingResponse handleSetSelfInvokedSmsDestNotification(Job job, Job spawnedJob, SpawnedJobFinalStateNotificationEvent notificationEvent)
    {
        StateHandlingResponse result;
        if (notificationEvent.getJobStatus() == JobStatus.FAILED)
        {
            result = handleSpawnedJobFailure(job, spawnedJob, notificationEvent);
        }
        else
        {
            ProduceTask spawnedJobProduceTask = createSpawnedJobProduceTask(job, JobType.FOTA_SET_URL, "FOTA set url spawned job");
            result = StateHandlingResponse.create(spawnedJobProduceTask);
        }
        return result;
    }

    private StateHandlingResponse handleSetUrlJobNotification(Job job, Job spawnedJob, SpawnedJobFinalStateNotificationEvent notificationEvent)
    {
        StateHandlingResponse result;
        if (notificationEvent.getJobStatus() == JobStatus.FAILED)
        {
            result = handleSpawnedJobFailure(job, spawnedJob, notificationEvent);
        }
        else
        {
            RequestCommandArguments cmdArgs = JobUtils.requestCmdArgumentsFromCmdArgs(job.getCommandArguments());

            // A positive start offset is reduced by one, while zero or negative offsets pass
            // unchanged, and the window is padded by 10. For example, diff 5 and window 30 give
            // START_TIME 4 and DURATION 40. A missing or non-numeric argument throws
            // NumberFormatException.
            int downloadStartDiff = Integer.parseInt(job.getArgument(CommandArgsOptions.FotaPayload.DOWNLOAD_TIME_DIFF.getKey()));
            downloadStartDiff = downloadStartDiff > 0 ? downloadStartDiff - 1 : downloadStartDiff;
            int downloadWindow = Integer.parseInt(job.getArgument(CommandArgsOptions.FotaPayload.DOWNLOAD_TIME_WINDOW.getKey()));

            cmdArgs.addArgument(CommandArgsOptions.SetCurrentPayload.START_TIME.getKey(), Integer.toString(downloadStartDiff));
            cmdArgs.addArgument(CommandArgsOptions.SetCurrentPayload.DURATION.getKey(), Integer.toString(downloadWindow + 10));

            ProduceTask spawnedJobProduceTask = createSpawnedJobProduceTask(job, JobType.SET_BATTERY_CURRENCY, "FOTA set battery currency spawned job", cmdArgs);

            result = StateHandlingResponse.create(spawnedJobProduceTask);
        }
        return result;
    }

    /**
     * A successful battery currency job leads to the trigger, the last link of the chain.
     */
    private StateHandlingResponse handleSetBatteryJobNotification(Job job, Job spawnedJob, SpawnedJobFinalStateNotificationEvent notificationEvent)
    {
        StateHandlingResponse result;
        if (notificationEvent.getJobStatus() == JobStatus.FAILED)
        {
            result = handleSpawnedJobFailure(job, spawnedJob, notificationEvent);
        }
        else
        {
            ProduceTask spawnedJobProduceTask = createSpawnedJobProduceTask(job, JobType.FOTA_TRIGGER, "FOTA trigger spawned job");
            result = StateHandlingResponse.create(spawnedJobProduceTask);
        }
        return result;
    }

    /**
     * A successful trigger produces no task. The job stays in progress until unit status reports
     * arrive as SPS command events.
     */
    private StateHandlingResponse handleTriggerJobNotification(Job job, Job spawnedJob, SpawnedJobFinalStateNotificationEvent notificationEvent)
    {
        if (notificationEvent.getJobStatus() == JobStatus.FAILED)
        {
            return handleSpawnedJobFailure(job, spawnedJob, notificationEvent);
        }
        return StateHandlingResponse.create();
    }

    /**
     * Parses the STATUS and ERROR tuples into codes; non-numeric values throw
     * NumberFormatException. Every report is stored as a step. The job finishes only on an abort
     * message or an IDLE status.
     */
    private StateHandlingResponse handleStatusEvent(Job job, LmsResponseMessage responseMessage)
    {
        int statusNumber = Integer.parseInt(responseMessage.getPayloadTuples().get(CommandArgsOptions.FotaStatusPayload.STATUS.getKey()));
        FotaStatus processStatus = FotaStatus.fromCode(statusNumber);

        short messageCode = Short.parseShort(responseMessage.getPayloadTuples().get(CommandArgsOptions.FotaStatusPayload.ERROR.getKey()));
        FotaStatusMessage statusMessage = FotaStatusMessage.fromCode(messageCode);

        boolean finishJob = false;
        // An arriving report settles the trigger job first, whatever the report says.
        confirmTriggerJobFinish(job);

        JobStatus stepJobStatus;
        LMSStatus lmsStatus = null;
        String finalMessage = null;
        String description;
        // An abort reported by the unit is recorded as a SUCCESS step and finishes the job with
        // SUCCESS status, keeping the abort text as its message.
        if (statusMessage == FotaStatusMessage.ABORT_COMMAND)
        {
            JobStateLogger.error(this, "Fota job (id:" + job.getId() + ") has been aborted");
            finalMessage = "received abort notification from unit";
            stepJobStatus = JobStatus.SUCCESS;
            description = getNotificationStepDescription(processStatus, null);
            finishJob = true;
        }
        else
        {
            // IDLE ends the process, and component versions are written whether or not it
            // succeeded. Only UPGRADE_DONE gives SUCCESS; any other message gives ERROR with
            // JOB_EXECUTION_ERROR.
            if (processStatus == FotaStatus.IDLE)
            {
                updateCompVersions(job, responseMessage);

                finishJob = true;
                if (statusMessage != FotaStatusMessage.UPGRADE_DONE)
                {
                    JobStateLogger.error(this, "Fota job (id:" + job.getId() + ") has failed");
                    stepJobStatus = JobStatus.ERROR;
                    lmsStatus = LMSStatus.JOB_EXECUTION_ERROR;
                    finalMessage = "status message notification:" + statusMessage;
                    description = getNotificationStepDescription(processStatus, statusMessage);
                }
                else
                {
                    JobStateLogger.info(this, "Fota job (id:" + job.getId() + ") has succeeded");
                    stepJobStatus = JobStatus.SUCCESS;
                    description = getNotificationStepDescription(processStatus, statusMessage);
                }
            }
            else
            {
                // Intermediate reports only log progress. A negative message marks the step ERROR
                // but leaves the job running.
                if (!statusMessage.isNegative())
                {
                    stepJobStatus = JobStatus.SUCCESS;
                    description = getNotificationStepDescription(processStatus, null);
                }
                else
                {
                    stepJobStatus = JobStatus.ERROR;
                    description = getNotificationStepDescription(processStatus, statusMessage);
                }
            }
        }

        JobStep step = createJobStep(job, description, stepJobStatus);
        step.setDescription(description);

        step.setStatus(stepJobStatus);
        jobStepsRepository.update(step);

        StateHandlingResponse res;
        // Finishing sets the job status and queues a finalize task with the same status. Otherwise
        // an empty response waits for the next report.
        if (finishJob)
        {
            updateJobStatus(job, stepJobStatus, lmsStatus, finalMessage, true);
            res = StateHandlingResponse.create(new FinalizeJobTask(job, stepJobStatus));
        }
        else
        {
            res = StateHandlingResponse.create();
        }
        return res;
    }

    /**
     * Expects a trigger job spawned from this job. If it is not final yet, it is forced to SUCCESS
     * and the tasks queued under its id are removed so they no longer run.
     */
    private void confirmTriggerJobFinish(Job job)
    {
        Job triggerJob = jobsRepository.getSpawnedJobByOriginIdAndType(job.getId(), JobType.FOTA_TRIGGER);
        if (!triggerJob.getStatus().isFinal())
        {
            JobStateLogger.info(this, "fota trigger job has not reached final state but notification have arrived. setting status to success");
            updateJobStatus(triggerJob, JobStatus.SUCCESS, true);
            taskDispatcher.removeTasks(triggerJob.getId());
        }
    }

    /**
     * Reads all three versions before the unit lookup, so malformed version tuples fail even for
     * unmanaged units.
     */
    private void updateCompVersions(Job job, LmsResponseMessage responseMessage)
    {
        String panelSWVer = null;
        String batterySwVer = null;
        String iduSwVer = null;

        iduSwVer = getSWVersion(responseMessage, CommandArgsOptions.FotaStatusPayload.IDU_VER.getKey());
        batterySwVer = getSWVersion(responseMessage, CommandArgsOptions.FotaStatusPayload.BATTERY_VER.getKey());
        panelSWVer = getSWVersion(responseMessage, CommandArgsOptions.FotaStatusPayload.PANEL_VER.getKey());

        String serial = job.getArgument(CommandArgsOptions.FotaPayload.UNIT_SERIAL.getKey());
        // The unit is looked up among managed units only; an unmanaged unit has no components to
        // update. Components of types other than Battery, IDU and Panel are left unchanged.
        Unit unit = unitsRepository.getEntityBySerialNumber(serial);
        if (unit == null)
        {
            return;
        }

        Set<com.mivaza.dal.dao.model.device.Component> components = unit.getComponents();
        for (com.mivaza.dal.dao.model.device.Component component : components)
        {
            // valueOf throws IllegalArgumentException for a type string that is not a
            // ComponentType constant.
            ComponentType componentType = ComponentType.valueOf(component.getType());
            if (componentType.equals(ComponentType.Battery))
            { // battery
                component.setSwVersion(batterySwVer);
            }
            if (componentType.equals(ComponentType.IDU))
            { // IDU
                component.setSwVersion(iduSwVer);
            }
            if (componentType.equals(ComponentType.Panel))
            { // panel
                component.setSwVersion(panelSWVer);
            }
        }
        // The component set is set back on the unit, and the unit update persists the new
        // versions.
        unit.setComponents(components);
        unitsRepository.update(unit);
    }

    /**
     * Joins the numeric values of the first two characters with a dot. For example, characters
     * with codes 3 and 7 give "3.7". A value shorter than two characters throws
     * ArrayIndexOutOfBoundsException. Characters outside ASCII become code 63 under this charset.
     */
    private String getSWVersion(LmsResponseMessage responseMessage, String argKey)
    {
        byte[] version = responseMessage.getPayloadTuples().get(argKey).getBytes(StandardCharsets.US_ASCII);
        String ver = version[0] + "." + version[1];
        JobStateLogger.info(this, "component {}  after fota version:[{}]", argKey, ver);
        return ver;
    }

    /**
     * Uses both parts when both are present, otherwise whichever one is present. When
     * processStatus is null, statusMessage must be non-null or the call throws
     * NullPointerException.
     */
    private String getNotificationStepDescription(FotaStatus processStatus, FotaStatusMessage statusMessage)
    {
        if (processStatus != null && statusMessage != null)
        {
            return processStatus.getDisplayMessage() + "-" + statusMessage.getDescription();
        }

        if (processStatus == null)
        {
            return statusMessage.getDescription();
        }

        return processStatus.getDisplayMessage();
    }

    /**
     * Creation and update dates share one timestamp, so a new record shows no later update.
     */
    private UnManagedUnit createNewUnmanagedUnit(String serial)
    {
        UnManagedUnit unManagedUnit = new UnManagedUnitImpl();
        unManagedUnit.setSerialNumber(serial);

        Date d = new Date();
        unManagedUnit.setCreationDate(d);
        unManagedUnit.setUpdateDate(d);
        unManagedUnitsRepository.save(unManagedUnit);

        return unManagedUnit;
    }
}
