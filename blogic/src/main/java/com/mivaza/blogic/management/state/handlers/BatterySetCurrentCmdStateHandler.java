/*
 * Handles set-battery-current commands for managed units over SPS. Preparing derives a start time
 * and duration from the job's download-time arguments and stores them on the job. It then creates
 * a sub-job and fetches an IV for the unit serial, using it as the security token and request id.
 * It returns a produce task for the SPS request topic plus a timeout task for the sub-job, and
 * marks both jobs IN_PROGRESS. In progress, SUCCESS responses are checked against the stored start
 * time and duration; a mismatch or missing value fails the job.
 */
package com.mivaza.blogic.management.state.handlers;

import com.mivaza.api.client.model.management.JobStepType;
import com.mivaza.blogic.management.state.JobStateLogger;
import com.mivaza.blogic.management.state.StateHandlingResponse;
import com.mivaza.blogic.management.state.handlers.fota.FotaCmdHelper;
import com.mivaza.blogic.management.state.impls.events.SpsCommandStateEvent;
import com.mivaza.blogic.management.state.impls.tasks.ProduceTask;
import com.mivaza.blogic.management.state.interfaces.StateEvent;
import com.mivaza.common.localization.LMSStatus;
import com.mivaza.dal.dao.model.device.Unit;
import com.mivaza.dal.dao.model.device.UnitsRepository;
import com.mivaza.dal.dao.model.fota.UnManagedUnitsRepository;
import com.mivaza.dal.dao.model.management.Job;
import com.mivaza.dal.dao.model.management.JobStatus;
import com.mivaza.foundations.messaging.MessageStatus;
import com.mivaza.foundations.messaging.MessagingTopic;
import com.mivaza.messaging.client.CommandVersion;
import com.mivaza.messaging.client.SPSCommandRequest;
import com.mivaza.messaging.sps.protocol.commands.CommandArgsOptions;
import com.mivaza.messaging.sps.protocol.commands.RequestCommandArguments;
import com.mivaza.messaging.sps.protocol.commands.SpsProtocol;
import com.mivaza.messaging.sps.protocol.utils.ProtocolHelper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SetBatteryCurrent")
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class BatterySetCurrentCmdStateHandler extends GenericSpsCmdStateHandler {

    @Autowired
    private UnitsRepository unitsRepository;

    @Autowired
    private UnManagedUnitsRepository unManagedUnitsRepository;

    @Override
    public StateHandlingResponse handlePreparing(StateEvent e) {

        Job job = e.getTargetJob();

        // Both arguments must be present and numeric, since `parseInt` throws
        // `NumberFormatException` on null or non-numeric text.
        int downloadStartTimeDiff = Integer.parseInt(job.getArgument(CommandArgsOptions.FotaPayload.DOWNLOAD_TIME_DIFF.getKey()));
        int downloadTimeWindow = Integer.parseInt(job.getArgument(CommandArgsOptions.FotaPayload.DOWNLOAD_TIME_WINDOW.getKey()));

        int currentStartUTCTime = ProtocolHelper.getEpochTimeUtcNow();
        // With now = 1000 and diff = 25 the start becomes 1015; with diff = 5 or less the start
        // stays at now.
        if (downloadStartTimeDiff > 10) {

            currentStartUTCTime += (downloadStartTimeDiff - 10);

        }

        // The window is padded by 10 on each side; for example, a window of 60 gives a duration of
        // 80, starting 10 before the download is due when diff exceeds 10.
        int duration = 10 + downloadTimeWindow + 10;

        // Both values are stored on the job so that `handleInprogress` can compare the device's
        // echoed values with them.
        job.addArgument(CommandArgsOptions.SetCurrentPayload.START_TIME.getKey(), Integer.toString(currentStartUTCTime));
        job.addArgument(CommandArgsOptions.SetCurrentPayload.DURATION.getKey(), Integer.toString(duration));

        JobStateLogger.info(this, "set battery current start time set to:" + currentStartUTCTime + " for duration:" + duration);

        // The sub-job is the one the timeout task watches, while the parent job carries the
        // arguments and is what `handleInprogress` checks.
        Job jobExecution = createSubJob(jobsRepository, job);
        createSuccessStep(jobExecution, JobStepType.JOB_CREATED);

        String serial = job.getArgument(CommandArgsOptions.FotaPayload.UNIT_SERIAL.getKey());

        // The same IV becomes the security token of both jobs and the request id of the SPS
        // request.
        int iv = FotaCmdHelper.getAndIncrementIV(serial, unitsRepository, unManagedUnitsRepository, spsStateRepository);
        JobStateLogger.debug(this, "Creating request for managed unit with serial {} and iv {}", serial, iv);
        jobExecution.getCommandArguments().setSecurityToken(iv+"");
        job.getCommandArguments().setSecurityToken(iv+"");

        // This lookup comes after the sub-job is created and the IV fetched. A serial with no
        // managed unit ends preparation with a `RuntimeException`, because only a managed unit
        // supplies the phone number used as the destination.
        Unit targetUnit = unitsRepository.getEntityBySerialNumber(serial);
        if (targetUnit == null) {

            throw new RuntimeException("only managed units are supported");

        }

        SPSCommandRequest request = createCommandRequest(job, iv, targetUnit.getPhoneNumber());
        StateHandlingResponse result = new StateHandlingResponse();
        // The request is produced on SPS_CMD_REQ under the parent job's tenant, and the timeout
        // task is keyed to the sub-job id.
        result.addResultTask(new ProduceTask(MessagingTopic.SPS_CMD_REQ, job.getTenantName(), request));

        result.addResultTask(createTimeOutTask(jobExecution.getId()));
        updateJobsStatus(new Job[]{job, jobExecution}, JobStatus.IN_PROGRESS, false);

        return result;

    }

    @Override
    public StateHandlingResponse handleInprogress(StateEvent e) {

        MessageStatus messageStatus = e.getMessageStatus();

        // Only SUCCESS responses are checked against the request. A response that fails the check
        // ends the job as FAILED; every other status goes on to the generic in-progress handling.
        if (messageStatus == MessageStatus.SUCCESS) {

            getResponseTupleValue((SpsCommandStateEvent) e, CommandArgsOptions.SetCurrentPayload.CURRENT_STATUS.getKey());
            // The cast assumes SUCCESS events reaching this handler are SPS command events; a
            // tuple value missing from the response comes back null, which the checks below rely
            // on.
            String startTimeStr = getResponseTupleValue((SpsCommandStateEvent) e, CommandArgsOptions.SetCurrentPayload.START_TIME.getKey());
            String durationStr = getResponseTupleValue((SpsCommandStateEvent) e, CommandArgsOptions.SetCurrentPayload.DURATION.getKey());

            Job job = e.getTargetJob();

            // Each failed check fails the job with JOB_EXECUTION_ERROR and returns an empty
            // response without reaching the generic handling.
            if (startTimeStr == null) {

                String message = "'Start time' is missing from battery set current command response";

                JobStateLogger.error(this, message);
                failJob(job, LMSStatus.JOB_EXECUTION_ERROR, message, true);
                return new StateHandlingResponse();
            }

            if (durationStr == null) {

                String message = "'duration is' missing from battery set current command response";

                JobStateLogger.error(this, message);
                failJob(job, LMSStatus.JOB_EXECUTION_ERROR, message, true);
                return new StateHandlingResponse();
            }

            String reqDuration = job.getArgument(CommandArgsOptions.SetCurrentPayload.DURATION.getKey());
            String reqStartTime = job.getArgument(CommandArgsOptions.SetCurrentPayload.START_TIME.getKey());

            // The values are compared as numbers, so "080" and "80" match, while non-numeric text
            // throws `NumberFormatException`.
            if (Integer.parseInt(reqDuration) != Integer.parseInt(durationStr)) {

                String message = "'duration in command response is not the same as request's duration";

                JobStateLogger.error(this, message);
                failJob(job, LMSStatus.JOB_EXECUTION_ERROR, message, true);
                return new StateHandlingResponse();

            }

            if (Integer.parseInt(reqStartTime) != Integer.parseInt(startTimeStr)) {

                String message = "'start time in command response is not the same as request's start time";

                JobStateLogger.error(this, message);
                failJob(job, LMSStatus.JOB_EXECUTION_ERROR, message, true);
                return new StateHandlingResponse();

            }



        }

        // Reached by every non-SUCCESS status and by SUCCESS responses that passed all checks.
        return super.handleInprogress(e);

    }

    /**
     * Builds the SPS request from the job's full command argument map, with the IV as request id
     * and the unit's phone number as destination.
     */
    private SPSCommandRequest createCommandRequest(Job job, Integer iv, String phoneNumber) {

        RequestCommandArguments requestCommandArguments = new RequestCommandArguments(false, job.getCommandArguments().getArguments().getArgMap());

        SPSCommandRequest.Builder builder = SPSCommandRequest.builder();

        return builder.setRequestId(iv).setDestinationAddress(phoneNumber)
                .setCommandArgs(requestCommandArguments)
                .setVersion(CommandVersion.DEFAULT)
                .setCommand(SpsProtocol.SpsCommandType.SET_BATTERY_CURRENT)
                .build();

    }

}
