/*
 * Sends one SPS command to a unit and tracks its progress through job steps and statuses.
 * handlePreparing resolves the unit from the job's destination id, atomically increments that
 * unit's IV, and uses the IV as both the request id and the security token. It then creates a sub
 * job to carry the execution, returns a produce task for the request and a timeout task for the
 * sub job, and marks both jobs IN_PROGRESS. handleInprogress is called for later message statuses
 * on a job; it records a step for each status and sets the final status on SUCCESS, ERROR or
 * FAILURE.
 */
package com.mivaza.blogic.management.state.handlers;

import com.mivaza.api.client.model.management.JobStepType;
import com.mivaza.blogic.management.state.JobStateLogger;
import com.mivaza.blogic.management.state.StateHandlingResponse;
import com.mivaza.blogic.management.state.impls.events.SpsCommandStateEvent;
import com.mivaza.blogic.management.state.impls.tasks.ProduceTask;
import com.mivaza.blogic.management.state.interfaces.StateEvent;
import com.mivaza.common.localization.LMSStatus;
import com.mivaza.dal.dao.model.device.SpsState;
import com.mivaza.dal.dao.model.device.SpsStateRepository;
import com.mivaza.dal.dao.model.device.Unit;
import com.mivaza.dal.dao.model.device.UnitsRepository;
import com.mivaza.dal.dao.model.management.CommandArguments;
import com.mivaza.dal.dao.model.management.Job;
import com.mivaza.dal.dao.model.management.JobStatus;
import com.mivaza.foundations.messaging.LmsResponseMessage;
import com.mivaza.foundations.messaging.MessageStatus;
import com.mivaza.foundations.messaging.MessagingTopic;
import com.mivaza.messaging.client.CommandVersion;
import com.mivaza.messaging.client.SPSCommandRequest;
import com.mivaza.messaging.sps.protocol.commands.CommandArgsOptions;
import com.mivaza.messaging.sps.protocol.commands.RequestCommandArguments;
import com.mivaza.messaging.sps.protocol.commands.SpsProtocol;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope means each lookup of the "Generic" bean gets a new instance, so the name and
 * configuration set through the base class belong to that one instance.
 */
@Component(value = "Generic")
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class GenericSpsCmdStateHandler extends StateEventHandlerBase {

    @Autowired
    protected UnitsRepository unitsRepository;

    @Autowired
    protected SpsStateRepository spsStateRepository;

    /**
     * @param stateEvent - event holding the job to serve
     * @return StateHandlingResponse - holding the result tasks
     */
    public StateHandlingResponse handlePreparing(StateEvent stateEvent) {

        Job job = stateEvent.getTargetJob();

        // clean previous data
        job.setResponseLog(null);
        job.setResponseCode(null);

        // The destination id is used as the unit's phone number, both for the unit lookup and as
        // the request's destination address.
        String unitPhone = job.getCommandArguments().getDestinationId();
        Unit unit = unitsRepository.getUnitByPhoneNumber(unitPhone);

        SpsState spsStateBySerialNumber = spsStateRepository.getSpsStateBySerialNumber(unit.getSerialNumber());
        // The increment is done in the repository on the unit's SPS state row, so commands
        // prepared for the same unit get different values. The returned value becomes the request
        // id and the security token.
        int iv = spsStateRepository.atomicIncrementUnitIV(spsStateBySerialNumber.getId());

        // The request is built from the parent job's type and arguments before the sub job exists.
        // It is the parent job, not the sub job, that decides which command is sent.
        SPSCommandRequest request = createCommandRequest(job, iv, unitPhone);

        // Create sub job for the command execution
        Job concreteJob = createSubJob(jobsRepository, job);
        // Execution steps are written on the sub job, not on the parent. Later status events for
        // the execution are expected to target the sub job.
        createSuccessStep(concreteJob, JobStepType.JOB_CREATED);

        // Set security token to parent and its sub job
        CommandArguments arguments = concreteJob.getCommandArguments();
        // Concatenating with an empty string gives the decimal text of the IV, so an IV of 42 is
        // stored as "42" on both jobs.
        arguments.setSecurityToken(iv + "");

        CommandArguments jobArgs = job.getCommandArguments();
        jobArgs.setSecurityToken(iv + "");

        // MESSAGE_ENQUEUED is recorded here even though the produce task only runs after this
        // handler returns its result.
        createSuccessStep(concreteJob, JobStepType.MESSAGE_ENQUEUED);

        StateHandlingResponse result = new StateHandlingResponse();
        result.addResultTask(new ProduceTask(MessagingTopic.SPS_CMD_REQ, job.getTenantName(), request));
        // The timeout is keyed on the sub job's id, so it tracks the execution rather than the
        // parent.
        result.addResultTask(createTimeOutTask(concreteJob.getId()));

        // updateParent is false because the parent is already in the array. The sub job's parent
        // is this same job, so propagating would only update it a second time.
        updateJobsStatus(new Job[]{job, concreteJob}, JobStatus.IN_PROGRESS, false);

        return result;
    }

    /**
     * The returned response never holds tasks. Every effect of this method is a job step or a
     * status written through the repositories.
     */
    public StateHandlingResponse handleInprogress(StateEvent stateEvent) {

        Job job = stateEvent.getTargetJob();
        MessageStatus messageStatus = stateEvent.getMessageStatus();

        JobStateLogger.debug(this, "handling job: " + job + " with status: " + messageStatus);

        StateHandlingResponse result = new StateHandlingResponse();

        // Status values without a case leave the job unchanged and still return the empty
        // response.
        switch (messageStatus) {
            case DEQUEUE:
                createSuccessStep(job, JobStepType.MESSAGE_IN_PROCESSING);
                break;
            case ACK_RECEIVED:
                createSuccessStep(job, JobStepType.SPS_CMD_QUEUED_AT_MNO);
                break;
            case DRP:
                createSuccessStep(job, JobStepType.SPS_CMD_RESPONSE_ACK);
                break;
            case DESERIALIZED:
                createSuccessStep(job, JobStepType.SPS_CMD_RAW_RESPONSE_RECIEVED);
                break;
            case SUCCESS:
                createSuccessStep(job, JobStepType.SPS_CMD_DATA_RESPONSE_RECEIVED_SUCCESFULLY);
                // Passing true propagates SUCCESS up through every ancestor job.
                updateJobStatus(job, JobStatus.SUCCESS, true);
                break;
            case ERROR:
                job.setStatus(JobStatus.ERROR);
                // The event's own LMS status is preferred, with JOB_EXECUTION_ERROR as the
                // fallback. When getMessageLog returns null, updateJobStatus leaves the existing
                // response log as it is.
                LMSStatus lmsStatus = stateEvent.getMessage()!=null ? stateEvent.getMessage() : LMSStatus.JOB_EXECUTION_ERROR;
                updateJobStatus(job, JobStatus.ERROR, lmsStatus,getMessageLog(stateEvent),true);
                break;
            case FAILURE:
                // FAILURE ends as FAILED rather than ERROR, with a fixed log text, and it is
                // propagated to the parents.
                failJob(job, LMSStatus.JOB_EXECUTION_ERROR, "job received failure state event", true);
                break;
        }

        return result;
    }

    /**
     * Response text is returned only when the event is an SpsCommandStateEvent whose response
     * message is present; every other case yields null.
     */
    private String getMessageLog(StateEvent stateEvent) {
        if (stateEvent instanceof SpsCommandStateEvent){
            SpsCommandStateEvent spsStateEvent = (SpsCommandStateEvent)stateEvent;
            LmsResponseMessage responseMessage= (LmsResponseMessage) spsStateEvent.getResponseMessage();
            if(responseMessage!=null){
                return responseMessage.getMessage();
            }
        }
        return null;
    }

    private SPSCommandRequest createCommandRequest(Job job, Integer iv, String phoneNumber) {
        // The job's argument map is handed on as-is, with the first constructor flag false.
        RequestCommandArguments requestCommandArguments = new RequestCommandArguments(false,
                job.getCommandArguments().getArguments().getArgMap());

        SPSCommandRequest.Builder builder = SPSCommandRequest.builder();
        builder.setRequestId(iv).setDestinationAddress(phoneNumber).setCommandArgs(requestCommandArguments)
                .setVersion(CommandVersion.DEFAULT).build();

        // Job types without a case leave the builder without a command.
        switch (job.getType()) {
            case WHO_AM_I:
                builder.setCommand(SpsProtocol.SpsCommandType.WHO_AM_I);
                break;
            case ACTIVATION:
                builder.setCommand(SpsProtocol.SpsCommandType.ACTIVATION);
                break;
            case DAILY_TELEMETRY:
                builder.setCommand(SpsProtocol.SpsCommandType.DAILY_TELEMETRY);
                break;
            // The chunk job type is sent as the plain FOTA_SET_URL command.
            case FOTA_SET_URL_CHUNK:
                builder.setCommand(SpsProtocol.SpsCommandType.FOTA_SET_URL);
                break;
            case FOTA_ABORT:
                builder.setCommand(SpsProtocol.SpsCommandType.FOTA_ABORT);
                break;
            case FOTA_SET_DATA_APN:
                builder.setCommand(SpsProtocol.SpsCommandType.FOTA_SET_DATA_APN);
                break;
            case SET_OPERATIONAL_MODE:
                builder.setCommand(SpsProtocol.SpsCommandType.SET_OPERATIONAL_MODE);
                break;
            case SET_SELF_INVOKED_SMS_DESTINATION:
                builder.setCommand(SpsProtocol.SpsCommandType.SET_SELF_INVOKED_SMS_DESTINATION);
                break;
            case SET_PHONE_NUMBER:
                // SET_PHONE_NUMBER is resolved into one of two concrete commands from an argument
                // value instead of from the job type.
                setPhoneNumberCommand(builder,requestCommandArguments);
                break;
            case FOTA_STATUS:
                builder.setCommand(SpsProtocol.SpsCommandType.FOTA_STATUS);
                break;
        }

        return builder.build();
    }

    private void setPhoneNumberCommand(SPSCommandRequest.Builder builder,RequestCommandArguments reqArgs) {

        // The direction is read as an int under the PHONE_DIRECTION_C_COMMAND key. A value equal
        // to the incoming command's C-command id selects SET_INCOMING_PHONE_NUMBER, and any other
        // value selects SET_OUTGOING_PHONE_NUMBER.
        int cCommand = reqArgs.getRequiredIntValue(CommandArgsOptions.SetPhonePayload.PHONE_DIRECTION_C_COMMAND.getKey());
        if(SpsProtocol.SpsCommandType.SET_INCOMING_PHONE_NUMBER.cCommandId() == cCommand){
            builder.setCommand(SpsProtocol.SpsCommandType.SET_INCOMING_PHONE_NUMBER);
        }else{
            builder.setCommand(SpsProtocol.SpsCommandType.SET_OUTGOING_PHONE_NUMBER);
        }

    }

}
