/*
 * Handles the preparing state of a FOTA abort job. It opens a sub-job and draws a fresh IV for the
 * unit's serial. It stores that IV as the security token on both jobs and returns a task that
 * publishes a FOTA_ABORT command to the SPS command request topic. The parent job and the sub-job
 * are then saved as in progress.
 */
package com.mivaza.blogic.management.state.handlers.fota;

import com.mivaza.api.client.model.management.JobStepType;
import com.mivaza.blogic.management.state.JobStateLogger;
import com.mivaza.blogic.management.state.StateHandlingResponse;
import com.mivaza.blogic.management.state.handlers.GenericSpsCmdStateHandler;
import com.mivaza.blogic.management.state.impls.tasks.ProduceTask;
import com.mivaza.blogic.management.state.interfaces.StateEvent;
import com.mivaza.dal.dao.model.device.EncryptionMode;
import com.mivaza.dal.dao.model.device.SpsStateRepository;
import com.mivaza.dal.dao.model.device.Unit;
import com.mivaza.dal.dao.model.device.UnitsRepository;
import com.mivaza.dal.dao.model.fota.UnManagedUnitsRepository;
import com.mivaza.dal.dao.model.management.Job;
import com.mivaza.dal.dao.model.management.JobStatus;
import com.mivaza.foundations.messaging.MessagingTopic;
import com.mivaza.messaging.client.CommandVersion;
import com.mivaza.messaging.client.SPSCommandRequest;
import com.mivaza.messaging.sps.protocol.commands.CommandArgsOptions;
import com.mivaza.messaging.sps.protocol.commands.RequestCommandArguments;
import com.mivaza.messaging.sps.protocol.commands.SpsProtocol;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Registered under the bean name FotaAbort with prototype scope, so Spring builds a new instance
 * on each lookup instead of sharing one.
 */
@Component("FotaAbort")
@Scope("prototype")
public class FotaAbortCmdStateHandler extends GenericSpsCmdStateHandler {

    //only work on managed units.
    @Autowired
    private UnitsRepository unitsRepository;

    /**
     * Passed to FotaCmdHelper, which uses it to find the SPS state row whose counter supplies the
     * IV for managed units.
     */
    @Autowired
    private SpsStateRepository spsStateRepository;

    /**
     * Only passed on to the helper for its unmanaged-unit branch; this handler never reads it
     * directly.
     */
    @Autowired
    private UnManagedUnitsRepository unManagedUnitsRepository;

    @Override
    public StateHandlingResponse handlePreparing(StateEvent e) {
        Job job = e.getTargetJob();
        // The sub-job is created through the inherited createSubJob with the shared jobsRepository
        // and gets its JOB_CREATED step before any argument is read.
        Job jobExecution = createSubJob(jobsRepository, job);
        createSuccessStep(jobExecution, JobStepType.JOB_CREATED);

        String serial = job.getArgument(CommandArgsOptions.FotaPayload.UNIT_SERIAL.getKey());

        // The IV counter is incremented in storage here, so each call uses up a value even when a
        // later step throws.
        int iv=FotaCmdHelper.getAndIncrementIV(serial, unitsRepository, unManagedUnitsRepository, spsStateRepository);

        JobStateLogger.debug(this, "Creating request for managed unit with serial {} and iv {}", serial, iv);
        // The same IV also becomes the request id below, so both jobs carry the value the command
        // is sent with.
        jobExecution.getCommandArguments().setSecurityToken(iv + "");
        job.getCommandArguments().setSecurityToken(iv + "");
        Unit targetUnit = unitsRepository.getEntityBySerialNumber(serial);
        // A serial not found among managed units ends the job with an exception, before any task
        // is produced or any status is changed.
        if (targetUnit == null) {
            throw new RuntimeException("only managed units are supported");
        }
        // A unit with a null encryption mode would fail inside createCommandRequest when its
        // encrypted flag is read.
        SPSCommandRequest request = createCommandRequest(iv, targetUnit.getPhoneNumber(), targetUnit.getEncryptionMode());
        StateHandlingResponse result = new StateHandlingResponse();
        result.addResultTask(new ProduceTask(MessagingTopic.SPS_CMD_REQ, job.getTenantName(), request));
        // The parent is saved before the sub-job, and neither reaches IN_PROGRESS until the
        // produce task has been built.
        job.setStatus(JobStatus.IN_PROGRESS);
        jobsRepository.update(job);

        jobExecution.setStatus(JobStatus.IN_PROGRESS);
        jobsRepository.update(jobExecution);
        return result;
    }

    /**
     * Sets the file type argument to "*" and writes the unit's encryption flag both into the
     * argument map and into RequestCommandArguments. For example, an IV of 7 gives request id 7,
     * sent to the unit's phone number with the default command version.
     */
    private SPSCommandRequest createCommandRequest(Integer iv, String phoneNumber, EncryptionMode encryptionMode) {
        Map<String, String> cmdArgs = new HashMap<>();
        boolean isEncrypted=encryptionMode.isEncrypted();
        cmdArgs.put(CommandArgsOptions.FotaAbort.FILE_TYPE.getKey(), "*");
        cmdArgs.put(CommandArgsOptions.GeneralField.IS_ENCRYPTED.getKey(), Boolean.toString(isEncrypted));
        RequestCommandArguments requestCommandArguments = new RequestCommandArguments(isEncrypted, cmdArgs);
        SPSCommandRequest.Builder builder = SPSCommandRequest.builder();
        return builder
                .setRequestId(iv)
                .setDestinationAddress(phoneNumber)
                .setCommandArgs(requestCommandArguments)
                .setVersion(CommandVersion.DEFAULT)
                .setCommand(SpsProtocol.SpsCommandType.FOTA_ABORT).build();
    }
}
