/*
 * Turns a plain firmware image into a signed, encrypted copy for one device and hands the device
 * what it needs to fetch it. In the preparing state it creates a sub-job and reads the image from
 * the repository bucket through a cached read. It signs and encrypts the image with a Signer,
 * uploads the result under a per-job key and generates a presigned URL. The signer keys, the
 * signature, the URL and the URL's CRC are then written into the job arguments. Both the sub-job
 * and the parent job end as SUCCESS or ERROR, and the finalize task later deletes the uploaded
 * copy.
 */
package com.mivaza.blogic.management.state.handlers.fota;

import com.mivaza.api.client.model.management.JobStepType;
import com.mivaza.blogic.common.LMSPropertiesService;
import com.mivaza.blogic.management.state.JobStateLogger;
import com.mivaza.blogic.management.state.StateHandlingResponse;
import com.mivaza.blogic.management.state.handlers.StateEventHandlerBase;
import com.mivaza.blogic.management.state.impls.tasks.FinalizeTaskResult;
import com.mivaza.blogic.management.state.interfaces.StateEvent;
import com.mivaza.blogic.utils.aws.s3.AwsS3Service;
import com.mivaza.common.localization.LMSStatus;
import com.mivaza.dal.dao.model.management.CommandArguments;
import com.mivaza.dal.dao.model.management.Job;
import com.mivaza.dal.dao.model.management.JobStatus;
import com.mivaza.messaging.sps.protocol.commands.CommandArgsOptions;
import com.mivaza.messaging.sps.protocol.utils.ProtocolHelper;
import com.mivaza.messaging.sps.protocol.utils.signer.Signer;
import com.mivaza.messaging.sps.protocol.utils.signer.SignerBuilder;
import com.mivaza.messaging.sps.protocol.verification.CRC32;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.text.StrSubstitutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class FotaS3UploadStateHandler extends StateEventHandlerBase {

    private static final Logger logger = LoggerFactory.getLogger(FotaS3UploadStateHandler.class);

    private static final String FIRMWARE_VERSION_S3REPO_BUCKET_NAME = "firmware.version.s3repo.bucketName";
    private static final String FIRMWARE_VERSION_S3REPO_SPS_FOLDER = "firmware.version.s3repo.spsFolder";
    private static final String FIRMWARE_VERSION_S3REPO_VERSION_FOLDER = "firmware.version.s3repo.versionFolder";

    /**
     * S3 key for the per-job encrypted copy, filled by generateEncryptedImageKey; with folder sps,
     * job id 7, serial S1, component idu and version 1.2 it becomes
     * sps/job-7-S1-idu-1.2/idu-fw-1.2.bin.
     */
    private static final String ENCRYPTED_IMAGE_TEMPLATE = "${spsFolderName}/job-${fotaJobId}-${spsId}-${componentName}-${version}/${componentName}-fw-${version}.bin";
    private static final String IMAGE_NAME_TEMPLATE = "${versionFolderName}/${version}/${componentName}-fw-${version}.bin";

    /**
     * Starts at 60 minutes, but handlePreparing overwrites it on each call before it is read for
     * the presigned URL, so the value is shared by whichever call set it last.
     */
    private long presignUrlDurationMS = TimeUnit.MINUTES.toMillis(60);

    /**
     * Fixed buffer length for the URL CRC: calcCRC zero-pads shorter URLs to this size, and a URL
     * longer than this many bytes makes System.arraycopy throw.
     */
    private static final int MAX_URL_SIZE = 768;
    private static final int VALIDITY_FACTOR = 2;
    @Autowired
    private LMSPropertiesService lmsPropertiesService;
    @Autowired
    private AwsS3Service s3Service;

    private String repoBucketName;
    private String spsFolderName;
    private String versionFolderName;


    /**
     * Bucket and folder names are read once after injection; every S3 key this handler builds
     * later uses these values.
     */
    @PostConstruct
    private void init() {
        repoBucketName = lmsPropertiesService.getProperty(FIRMWARE_VERSION_S3REPO_BUCKET_NAME).getValue();
        spsFolderName = lmsPropertiesService.getProperty(FIRMWARE_VERSION_S3REPO_SPS_FOLDER).getValue();
        versionFolderName = lmsPropertiesService.getProperty(FIRMWARE_VERSION_S3REPO_VERSION_FOLDER).getValue();
    }

    public StateHandlingResponse handlePreparing(StateEvent e) {
        Job job = e.getTargetJob();

        //create S3 upload sub job
        Job jobExecution = createSubJob(jobsRepository, job);
        createSuccessStep(jobExecution, JobStepType.JOB_CREATED);

        //calculate url valid duration
        int downloadStartDiff = Integer.parseInt(job.getArgument(CommandArgsOptions.FotaPayload.DOWNLOAD_TIME_DIFF.getKey()));
        int downloadTimeWindow = Integer.parseInt(job.getArgument(CommandArgsOptions.FotaPayload.DOWNLOAD_TIME_WINDOW.getKey()));
        int urlValidTimeMin = (downloadStartDiff + downloadTimeWindow) * VALIDITY_FACTOR;
        // The URL lives twice the start offset plus window, but never less than an hour: offset 10
        // and window 20 give (30)*2 = 60 minutes, and offset 40 and window 20 give 120 minutes,
        // which is 7,200,000 ms.
        presignUrlDurationMS = TimeUnit.MINUTES.toMillis(Math.max(urlValidTimeMin, 60));

        ByteArrayOutputStream byteArrayOutputStream = null;
        ByteArrayInputStream byteArrayInputStream = null;

        ByteArrayInputStream inputStream = null;
        try {
            // The source key is built by plain concatenation as
            // versionFolder/IMAGE_LOCATION/IMAGE_NAME, unlike the template used for the encrypted
            // copy.
            String imageKey = versionFolderName + "/" + job.getArgument(CommandArgsOptions.FotaPayload.IMAGE_LOCATION.getKey())
                    + "/" + job.getArgument(CommandArgsOptions.FotaPayload.IMAGE_NAME.getKey());

            byte[] image = s3Service.getCachedObject(repoBucketName, imageKey);

            byteArrayOutputStream = new ByteArrayOutputStream();
            byteArrayInputStream = new ByteArrayInputStream(image);
            // The signer reads the whole plain image from the input stream and writes the signed,
            // encrypted bytes to the output stream; the keys it used are read afterwards through
            // getSignerKeysMap.
            Signer signer = SignerBuilder.getBuilder()
                    .setInputStream(byteArrayInputStream)
                    .setOutputStream(byteArrayOutputStream)
                    .build();
            signer.signAndEncrypt();

            // The component name is fixed to idu both here and in the finalize task, so both build
            // the same object key for a given job.
            String encryptedImageKey = generateEncryptedImageKey(job, "idu");
            byte[] content = byteArrayOutputStream.toByteArray();
            long contentLength = content.length;
            inputStream = new ByteArrayInputStream(content);
            s3Service.uploadObject(repoBucketName, encryptedImageKey, inputStream, contentLength);
            String presignedURL = s3Service.generatePresignedURL(repoBucketName, encryptedImageKey, presignUrlDurationMS);
            Map<String, byte[]> signerKeysMap = signer.getSignerKeysMap();
            // The URL and keys are set on the job before its status is updated to SUCCESS.
            passCmdArgs(job, signerKeysMap, presignedURL);

            updateJobsStatus(new Job[]{jobExecution, job}, JobStatus.SUCCESS, false);

        } catch (Exception ex) {
            JobStateLogger.error(this, "error FotaS3UploadStateHandler", ex);
            // Any failure in the S3 read, signing, upload or URL generation marks both the sub-job
            // and the parent job as ERROR, with the exception message.
            updateJobsStatus(new Job[]{jobExecution, job}, JobStatus.ERROR, LMSStatus.JOB_EXECUTION_ERROR, ex.getMessage(), false);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
                if (byteArrayInputStream != null) {
                    byteArrayInputStream.close();
                }
            } catch (IOException ex) {
                logger.error("failed closing stream", ex.getMessage());
            }
        }

        return StateHandlingResponse.create();
    }

    @Override
    public Callable<FinalizeTaskResult> getFinalizeTask(Job job) {

        // The anonymous Callable binds the job through init, which returns the instance itself so
        // that creating and binding happen in one expression; its job field shadows the outer
        // parameter.
        return new Callable() {
            private Job job;

            private Callable init(Job job) {
                this.job = job;
                return this;
            }

            @Override
            public FinalizeTaskResult call() throws Exception {
                // The key is rebuilt from the job arguments rather than stored, so it matches the
                // uploaded object only while FOTA_JOB_ID, IMAGE_LOCATION and UNIT_SERIAL are
                // unchanged since preparing.
                String encryptedImageKey = generateEncryptedImageKey(job, "idu");
                s3Service.deleteObject(repoBucketName, encryptedImageKey);

                JobStateLogger.info(this, "finalizing fota s3 upload job");

                return FinalizeTaskResult.success();
            }
        }.init(job);

    }

    /**
     * Each signer key is looked up by a fixed name and stored as a Base64 string in the
     * CommandArguments fetched at the start; that object is then set back on the job.
     */
    private void passCmdArgs(Job job, Map<String, byte[]> signerKeysMap, String presignedURL) {
        CommandArguments commandArguments = job.getCommandArguments();
        byte[] bytes = signerKeysMap.get("AES_ENCRYPTION_KEY");
        commandArguments.addArgument(CommandArgsOptions.FotaTriggerPayload.FILE_ENCRYPTION_KEY.getKey(), ProtocolHelper.byteArrToBase64Str(bytes));
        bytes = signerKeysMap.get("HMAC_KEY_XOR_ENCRYPTION");
        commandArguments.addArgument(CommandArgsOptions.FotaTriggerPayload.FILE_AUTHENTICATION_KEY.getKey(), ProtocolHelper.byteArrToBase64Str(bytes));
        bytes = signerKeysMap.get("MAC_IMAGE_SIGNATURE");
        commandArguments.addArgument(CommandArgsOptions.FotaTriggerPayload.FILE_SIGNATURE.getKey(), ProtocolHelper.byteArrToBase64Str(bytes));
        commandArguments.addArgument(CommandArgsOptions.FotaPayload.PRE_SIGNED_URL.getKey(), presignedURL);

        // The CRC goes through job.addArgument rather than through the CommandArguments object
        // that is set back on the job afterwards.
        int urlCrc32 = calcCRC(presignedURL);
        job.addArgument(CommandArgsOptions.FotaTriggerPayload.URL_CRC32.getKey(), Integer.toString(urlCrc32));
        job.setCommandArguments(commandArguments);
    }

    private int calcCRC(String presignURL) {
        byte[] bufferCRC32Input = new byte[MAX_URL_SIZE];
        // getBytes uses the platform default charset, so the CRC covers the URL's bytes in that
        // encoding, followed by zero padding up to MAX_URL_SIZE.
        byte[] presignURLBytes = presignURL.getBytes();
        System.arraycopy(presignURLBytes, 0, bufferCRC32Input, 0, presignURLBytes.length);
        return CRC32.crc32(bufferCRC32Input);
    }

    private String generateEncryptedImageKey(Job job, String compName) {
        Map<String, String> inputData = new HashMap<>();
        inputData.put("fotaJobId", job.getArgument(CommandArgsOptions.FotaPayload.FOTA_JOB_ID.getKey()));
        inputData.put("spsFolderName", spsFolderName);
        // The version is the text after the last dash of IMAGE_LOCATION: fw-1.2.3 gives 1.2.3, and
        // a location with no dash gives lastIndexOf -1, so the whole string is used.
        int lastDashIndex = job.getArgument(CommandArgsOptions.FotaPayload.IMAGE_LOCATION.getKey()).lastIndexOf('-');
        String version = job.getArgument(CommandArgsOptions.FotaPayload.IMAGE_LOCATION.getKey()).substring(lastDashIndex + 1);
        inputData.put("version", version);
        inputData.put("componentName", compName);
        String serial = job.getArgument(CommandArgsOptions.FotaPayload.UNIT_SERIAL.getKey());
        inputData.put("spsId", serial);
        // StrSubstitutor replaces each ${name} with its map value; a placeholder whose value is
        // absent from the map stays in the key as literal text.
        return StrSubstitutor.replace(ENCRYPTED_IMAGE_TEMPLATE, inputData);
    }

    private String generateFwImageKey(String compName) {
        Map<String, String> inputData = new HashMap<>();
        inputData.put("versionFolderName", versionFolderName);
        inputData.put("version", "");
        inputData.put("componentName", compName);
        return StrSubstitutor.replace(IMAGE_NAME_TEMPLATE, inputData);
    }

    public StateHandlingResponse handleInprogress(StateEvent e) {
        return null;
    }

}
