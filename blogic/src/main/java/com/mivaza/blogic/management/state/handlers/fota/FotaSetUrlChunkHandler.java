/*
 * Handles the device's acknowledgment of a FOTA set-URL chunk command on top of
 * GenericSpsCmdStateHandler. Preparation is left entirely to the generic handler. When a
 * successful SpsCommandStateEvent arrives, the response payload's status, index and URL CRC are
 * parsed. A nonzero status fails the job; otherwise the reported CRC is stored on the parent job,
 * which is saved, and generic in-progress handling follows. Any exception while handling the
 * acknowledgment also fails the job.
 */
package com.mivaza.blogic.management.state.handlers.fota;

import com.mivaza.blogic.management.state.JobStateLogger;
import com.mivaza.blogic.management.state.StateHandlingResponse;
import com.mivaza.blogic.management.state.handlers.GenericSpsCmdStateHandler;
import com.mivaza.blogic.management.state.impls.events.SpsCommandStateEvent;
import com.mivaza.blogic.management.state.interfaces.StateEvent;
import com.mivaza.common.localization.LMSStatus;
import com.mivaza.dal.dao.model.management.Job;
import com.mivaza.foundations.messaging.LmsResponseMessage;
import com.mivaza.foundations.messaging.MessageStatus;
import com.mivaza.messaging.sps.protocol.commands.CommandArgsOptions;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("FotaSetUrlChunk")
@Scope("prototype")
public class FotaSetUrlChunkHandler extends GenericSpsCmdStateHandler {

    private static final Logger logger = LoggerFactory.getLogger(FotaSetUrlChunkHandler.class);

    @Override
    public StateHandlingResponse handlePreparing(StateEvent e) {
        return super.handlePreparing(e);
    }

    @Override
    public StateHandlingResponse handleInprogress(StateEvent e) {

        MessageStatus messageStatus = e.getMessageStatus();
        // Only successful SPS command events take the acknowledgment path; every other event goes
        // straight to the generic handler.
        if (e instanceof SpsCommandStateEvent && messageStatus.equals(MessageStatus.SUCCESS)) {
            Job job = e.getTargetJob();
            return chunkAck((SpsCommandStateEvent) e, job);
        }

        return super.handleInprogress(e);
    }

    private StateHandlingResponse chunkAck(SpsCommandStateEvent e, Job job) {
        StateHandlingResponse response = StateHandlingResponse.create();
        try {
            LmsResponseMessage lmsMessage = (LmsResponseMessage) e.getResponseMessage();
            Map<String, String> payloadTuples = lmsMessage.getPayloadTuples();
            // Byte.valueOf accepts only decimal text from -128 to 127, so a missing value or one
            // outside that range throws NumberFormatException and is handled by the catch below.
            byte status = Byte.valueOf(payloadTuples.get(CommandArgsOptions.FotaSetUrlPayload.STATUS.getKey()));
            byte index = Byte.valueOf(payloadTuples.get(CommandArgsOptions.FotaSetUrlPayload.INDEX.getKey()));
            int urlCRC = Integer.valueOf(payloadTuples.get(CommandArgsOptions.FotaSetUrlPayload.URL_CRC32_RESPONSE.getKey()));
            // The expected index comes from this job's own arguments; it and the received index
            // are only logged, and nothing in this method compares them.
            Integer expectedIndex = Integer.valueOf(job.getArgument(CommandArgsOptions.FotaSetUrlPayload.INDEX.getKey()));
            logger.info("received chunk ack:: status:{} index={}, expected_index={}", status, index, expectedIndex);
            logger.info("received chunk ack:: crc32:{} (till chunk ...{})", urlCRC, index);
            // A nonzero status fails the job and returns a fresh response without running the
            // generic in-progress handling.
            if (status != 0) {
                logger.error("received fota set url response with status:" + status);
                failJob(job, LMSStatus.JOB_EXECUTION_ERROR, "fota set url response status:" + status, true);
                return response;
            }
            // The CRC is stored on the parent job, and the parent is saved through jobsRepository
            // so the value persists beyond this chunk's sub-job.
            Job parentJob = jobsRepository.get(job.getParentId());

            parentJob.addArgument(CommandArgsOptions.FotaSetUrlPayload.URL_CRC32_RESPONSE.getKey(), Integer.toString(urlCRC));
            jobsRepository.update(parentJob);
        } catch (Throwable throwable) {
            JobStateLogger.error(this, "error retrieving ack. for set url command", throwable, null);
            this.failJob(job, LMSStatus.JOB_EXECUTION_ERROR, throwable.getMessage(), true);
            return response;
        }

        // Reached only after the CRC has been saved to the parent job; the generic handler then
        // decides the response.
        return super.handleInprogress(e);
    }
}
