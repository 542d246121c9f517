/*
 * Sends a pre-signed FOTA URL to a unit in chunks, one spawned FOTA_SET_URL_CHUNK job per chunk,
 * and finishes with a CRC32 check. handlePreparing creates an execution sub-job and sends chunk 0.
 * It also stores the full URL, the chunk count and the current index as arguments on that sub-job.
 * handleInprogress reacts to each spawned job's final-state notification and calls handleNextChunk
 * to advance the index until every chunk has succeeded. After the last chunk, the CRC32 reported
 * by that chunk's spawned job is compared with one computed locally over the stored URL.
 */
package com.mivaza.blogic.management.state.handlers.fota;

import com.mivaza.api.client.model.management.JobStepType;
import com.mivaza.blogic.management.state.JobStateLogger;
import com.mivaza.blogic.management.state.StateHandlingResponse;
import com.mivaza.blogic.management.state.handlers.StateEventHandlerBase;
import com.mivaza.blogic.management.state.impls.events.SpawnedJobFinalStateNotificationEvent;
import com.mivaza.blogic.management.state.impls.tasks.ProduceTask;
import com.mivaza.blogic.management.state.interfaces.StateEvent;
import com.mivaza.blogic.utils.JobUtils;
import com.mivaza.common.localization.LMSStatus;
import com.mivaza.dal.dao.model.fota.UnManagedUnitsRepository;
import com.mivaza.dal.dao.model.management.Job;
import com.mivaza.dal.dao.model.management.JobStatus;
import com.mivaza.dal.dao.model.management.JobStep;
import com.mivaza.dal.dao.model.management.JobStepsRepository;
import com.mivaza.dal.dao.model.management.JobType;
import com.mivaza.dal.dao.model.management.JobsRepository;
import com.mivaza.foundations.messaging.MessagePartitioner;
import com.mivaza.messaging.sps.protocol.commands.CommandArgsOptions;
import com.mivaza.messaging.sps.protocol.commands.RequestCommandArguments;
import com.mivaza.messaging.sps.protocol.verification.CRC32;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup of the "FotaSetUrl" bean its own instance.
 */
@Component("FotaSetUrl")
@Scope("prototype")
public class FotaSetUrlCmdStateHandler extends StateEventHandlerBase {
    static private final Logger logger = LoggerFactory.getLogger(FotaSetUrlCmdStateHandler.class);

    @Autowired
    private JobsRepository jobsRepository;

    @Autowired
    private JobStepsRepository jobStepsRepository;

    @Autowired
    protected UnManagedUnitsRepository unManagedUnitsRepository;

    /**
     * Description set on the execution sub-job created in handlePreparing.
     */
    private final String setUrlChunksExecutor = "Fota set url chunks executor job";

    /**
     * Size of the zero-padded buffer the CRC32 is computed over; a URL longer than this many bytes
     * makes the arraycopy in validateCrc32Calc throw IndexOutOfBoundsException.
     */
    private static final int MAX_URL_SIZE = 768;

    public StateHandlingResponse handlePreparing(StateEvent e) {
        Job job = e.getTargetJob();
        // The sub-job carries the chunk state and spawns the chunk jobs, while the original job
        // only moves between overall statuses.
        Job jobExecution = createSubJob(jobsRepository, job);
        createSuccessStep(jobExecution, JobStepType.JOB_CREATED);
        jobExecution.setDescription(setUrlChunksExecutor);

        String preSignedUrl = job.getCommandArguments().getArgument(CommandArgsOptions.FotaPayload.PRE_SIGNED_URL.getKey());
        // The URL becomes bytes through the platform default charset; handleNextChunk and
        // validateCrc32Calc repeat the same conversion, so the chunks and the CRC cover identical
        // bytes.
        byte[] payload = preSignedUrl.getBytes();
        MessagePartitioner partitioner = new MessagePartitioner(ArrayUtils.toObject(payload));

        // Chunk 0 is taken straight from a new partitioner here; later chunks are fetched by index
        // in handleNextChunk.
        byte[] firstPartition = ArrayUtils.toPrimitive(partitioner.getNextPartition());
        RequestCommandArguments reqCmdArgs = JobUtils.requestCmdArgumentsFromCmdArgs(job.getCommandArguments());
        reqCmdArgs.addArgument(CommandArgsOptions.FotaSetUrlPayload.INDEX.getKey(), Integer.toString(0));
        reqCmdArgs.addArgument(CommandArgsOptions.FotaSetUrlPayload.DATA.getKey(), new String(firstPartition));
        ProduceTask spawnedJobProduceTask = createSpawnedJobProduceTask(jobExecution, JobType.FOTA_SET_URL_CHUNK, "FOTA set url chunk 0 spawned job", reqCmdArgs);

        // These arguments are the state handleInprogress reads back: the index is advanced per
        // chunk, the chunk count marks the end, and the URL bytes are re-partitioned and
        // CRC-checked.
        jobExecution.addArgument(CommandArgsOptions.FotaSetUrlPayload.PRESIGNED_URL_BYTES.getKey(), new String(payload));
        jobExecution.addArgument(CommandArgsOptions.FotaSetUrlPayload.INDEX.getKey(), Integer.toString(0));
        jobExecution.addArgument(CommandArgsOptions.FotaSetUrlPayload.NUMBER_OF_CHUNKS.getKey(), Integer.toString(partitioner.size()));
        jobExecution.addArgument(CommandArgsOptions.FotaTriggerPayload.URL_LENGTH.getKey(), Integer.toString(payload.length));

        updateJobsStatus(new Job[]{job, jobExecution}, JobStatus.IN_PROGRESS, false);

        return StateHandlingResponse.create(spawnedJobProduceTask);
    }

    public StateHandlingResponse handleInprogress(StateEvent e) {
        StateHandlingResponse result = StateHandlingResponse.create();
        // Any other event type changes nothing and returns an empty response.
        if (e instanceof SpawnedJobFinalStateNotificationEvent) {
            Job job = e.getTargetJob();
            SpawnedJobFinalStateNotificationEvent notificationEvent = (SpawnedJobFinalStateNotificationEvent) e;
            long stepId = notificationEvent.getOriginJobStepId();
            JobStep step = jobStepsRepository.get(stepId);
            Job spawnedJob = step.getSpawnedJob();
            JobStateLogger.info(this, "Handling spawned job status notification event. target job: %s. target step: %s", job.toShortString(), step);

            // The origin step records the spawned job's final status before the outcome is acted
            // on.
            step.setStatus(notificationEvent.getJobStatus());
            jobStepsRepository.update(step);

            // A single failed chunk puts the whole job in ERROR, and no further chunks are sent.
            if (notificationEvent.getJobStatus() == JobStatus.FAILED) {
                updateJobStatus(job, JobStatus.ERROR, notificationEvent.getMessage(), notificationEvent.getMessage().toString(), true);
                return result;
            } else if (notificationEvent.getJobStatus() == JobStatus.SUCCESS) {
                RequestCommandArguments reqCmdArgs = JobUtils.requestCmdArgumentsFromCmdArgs(job.getCommandArguments());
                // Example with 3 chunks: after chunk 0 succeeds, nextIndex is 1 and chunk 1 is
                // sent; after chunk 2, nextIndex is 3, 3 <= 3 holds and the CRC check runs. Final
                // statuses other than FAILED and SUCCESS do nothing.
                int nextIndex = reqCmdArgs.getRequiredIntValue(CommandArgsOptions.FotaSetUrlPayload.INDEX.getKey()) + 1;
                int numOfPackets = reqCmdArgs.getRequiredIntValue(CommandArgsOptions.FotaSetUrlPayload.NUMBER_OF_CHUNKS.getKey());
                if (numOfPackets <= nextIndex) {
                    // Only the spawned job of the last chunk is asked for the unit's CRC32.
                    if (!validateCrc32Calc(spawnedJob.getArgument(CommandArgsOptions.FotaSetUrlPayload.URL_CRC32_RESPONSE.getKey()), reqCmdArgs.getValue(CommandArgsOptions.FotaSetUrlPayload.PRESIGNED_URL_BYTES.getKey()))) {
                        String message = "crc32 validaton failure";
                        JobStateLogger.error(this, message);
                        failJob(job, LMSStatus.JOB_EXECUTION_ERROR, message, true);
                    } else {
                        updateJobStatus(job, JobStatus.SUCCESS, true);
                    }
                } else {
                    result = handleNextChunk(reqCmdArgs, job, nextIndex);
                }
            }
        }
        return result;
    }

    /**
     * The unit's CRC arrives as a signed decimal string; a non-numeric value throws
     * NumberFormatException. The URL bytes go into a zeroed MAX_URL_SIZE buffer, so the CRC covers
     * the URL plus its zero padding, not the URL alone.
     */
    private boolean validateCrc32Calc(String crc32FromUnit, String presignURL) {
        int crc32Response = Integer.valueOf(crc32FromUnit);
        byte[] bytes = new byte[MAX_URL_SIZE];
        byte[] presignURLBytes = presignURL.getBytes();
        System.arraycopy(presignURLBytes, 0, bytes, 0, presignURLBytes.length);
        int crc32Calc = CRC32.crc32(bytes);
        if (crc32Calc != crc32Response) {
            logger.error("crc32Calc={} and crc32Response={} differs", crc32Calc, crc32Response);
            ByteBuffer byteBuffer = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(crc32Calc);
            int i = byteBuffer.asIntBuffer().get();
            logger.error("crc32Calc BIG_ENDIAN={}", i);
            byteBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(crc32Calc);
            i = byteBuffer.asIntBuffer().get();
            logger.error("crc32Calc LITTLE_ENDIAN={}", i);
            return false;
        } else {
            return true;
        }
    }

    private StateHandlingResponse handleNextChunk(RequestCommandArguments reqCmdArgs, Job originJob, int nextIndex) {
        // Persisting the new index on the origin job lets the next notification read it as the
        // current index; without this update the same index would be computed again.
        originJob.getCommandArguments().addArgument(CommandArgsOptions.FotaSetUrlPayload.INDEX.getKey(), Integer.toString(nextIndex));
        jobsRepository.update(originJob);

        byte[] payload = reqCmdArgs.getValue(CommandArgsOptions.FotaSetUrlPayload.PRESIGNED_URL_BYTES.getKey()).getBytes();
        // No partitioner is kept between events, so it is rebuilt from the stored URL bytes and
        // indexed directly with nextIndex.
        MessagePartitioner partitioner = new MessagePartitioner(ArrayUtils.toObject(payload));

        reqCmdArgs.addArgument(CommandArgsOptions.FotaSetUrlPayload.INDEX.getKey(), Integer.toString(nextIndex));
        reqCmdArgs.addArgument(CommandArgsOptions.FotaSetUrlPayload.DATA.getKey(), new String(ArrayUtils.toPrimitive(partitioner.get(nextIndex))));
        ProduceTask spawnedJobProduceTask = createSpawnedJobProduceTask(originJob, JobType.FOTA_SET_URL_CHUNK, "FOTA set url chunk " + nextIndex + " spawned job", reqCmdArgs);
        return StateHandlingResponse.create(spawnedJobProduceTask);
    }
}
