/*
 * Sends a FOTA trigger command to a managed unit over the SPS command-request topic and interprets
 * the status the unit replies with. handlePreparing takes a fresh IV for the unit and sets it as
 * the security token on both the job and its execution sub-job. It then queues the request
 * together with a timeout task for the sub-job. handleInprogress fails the job on reply statuses
 * "1" and "2" and hands every other case to the generic SPS handler.
 */
package com.mivaza.blogic.management.state.handlers.fota;

import com.mivaza.api.client.model.management.JobStepType;
import com.mivaza.blogic.management.state.JobStateLogger;
import com.mivaza.blogic.management.state.StateHandlingResponse;
import com.mivaza.blogic.management.state.handlers.GenericSpsCmdStateHandler;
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("FotaTrigger")
@Scope("prototype")
public class FotaTriggerCmdStateHandler extends GenericSpsCmdStateHandler {
    @Autowired
    private UnitsRepository unitsRepository;

    @Autowired
    private UnManagedUnitsRepository unManagedUnitsRepository;

    @Override
    public StateHandlingResponse handlePreparing(StateEvent e) {
        Job job = e.getTargetJob();
        Job jobExecution = createSubJob(jobsRepository, job);
        createSuccessStep(jobExecution, JobStepType.JOB_CREATED);
        final String serial = job.getArgument(CommandArgsOptions.FotaPayload.UNIT_SERIAL.getKey());
        // The IV is fetched and incremented before the unit lookup, so an unknown serial still
        // uses up an IV before the exception below.
        int iv = FotaCmdHelper.getAndIncrementIV(serial, unitsRepository, unManagedUnitsRepository, spsStateRepository);
        JobStateLogger.debug(this, "Creating request for managed unit with serial %s and iv %s", serial, iv);
        jobExecution.getCommandArguments().setSecurityToken(iv + "");
        job.getCommandArguments().setSecurityToken(iv + "");
        Unit targetUnit = unitsRepository.getEntityBySerialNumber(serial);
        // Only serials found in unitsRepository are accepted, because the request's destination is
        // that unit's phone number.
        if (targetUnit == null) {
            throw new RuntimeException("only managed units are supported");
        }
        SPSCommandRequest request = createCommandRequest(job, iv, targetUnit.getPhoneNumber());
        StateHandlingResponse result = new StateHandlingResponse();
        result.addResultTask(new ProduceTask(MessagingTopic.SPS_CMD_REQ, job.getTenantName(), request));
        // The timeout task is keyed on the execution sub-job's id, not on the origin job.
        result.addResultTask(createTimeOutTask(jobExecution.getId()));

        updateJobsStatus(new Job[]{job, jobExecution}, JobStatus.IN_PROGRESS, false);

        return result;
    }

    @Override
    public StateHandlingResponse handleInprogress(StateEvent e) {
        MessageStatus messageStatus = e.getMessageStatus();
        // A reply whose message status is not SUCCESS skips the status check and goes straight to
        // the generic handler.
        if (messageStatus == MessageStatus.SUCCESS) {
            String status = getResponseTupleValue((SpsCommandStateEvent) e, CommandArgsOptions.FotaTriggerPayload.STATUS.getKey());
            boolean failed = false;
            // A null status makes the switch throw NullPointerException. "0" and any unlisted
            // value fall through to super.handleInprogress.
            switch (status) {
                case "0": {// success
                    break;
                }
                case "1": {// 1 url crc error
                    String message = "url crc error";
                    JobStateLogger.error(this, "trigger job failed due to " + message);
                    failJob(e.getTargetJob(), LMSStatus.JOB_EXECUTION_ERROR, message, true);
                    failed = true;
                    break;
                }
                case "2": {// 2 Unit internal error
                    String message = "unit internal error";
                    JobStateLogger.error(this, "trigger job failed due to " + message);
                    failJob(e.getTargetJob(), LMSStatus.JOB_EXECUTION_ERROR, message, true);
                    failed = true;
                    break;
                }
                default:
                    break;
            }

            // Returning an empty response after failJob keeps the generic handler from processing
            // the same reply again.
            if (failed) {
                return StateHandlingResponse.create();
            }
        }

        return super.handleInprogress(e);
    }

    private SPSCommandRequest createCommandRequest(Job job, Integer iv, String phoneNumber) {
        RequestCommandArguments requestCommandArguments = new RequestCommandArguments(false, job.getCommandArguments().getArguments().getArgMap());
        SPSCommandRequest.Builder builder = SPSCommandRequest.builder();
        // The IV doubles as the request id, and the command is built with the default command
        // version.
        return builder.setRequestId(iv).setDestinationAddress(phoneNumber).setCommandArgs(requestCommandArguments).setVersion(CommandVersion.DEFAULT).setCommand(SpsProtocol.SpsCommandType.FOTA_TRIGGER).build();
    }
}
