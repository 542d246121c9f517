package com.mivaza.blogic.device.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivaza.api.client.model.device.ComponentDto;
import com.mivaza.api.client.model.device.ComponentForCreate;
import com.mivaza.api.client.model.device.SpsStateDto;
import com.mivaza.api.client.model.device.UnitDto;
import com.mivaza.api.client.model.device.UnitForBundle;
import com.mivaza.api.client.model.device.command.FotaCommand;
import com.mivaza.api.client.model.management.JobControlRequestDto;
import com.mivaza.api.client.model.management.JobDto;
import com.mivaza.api.client.model.management.JobStepDto;
import com.mivaza.blogic.LmsContextTestBase;
import com.mivaza.blogic.common.LMSPropertiesService;
import com.mivaza.blogic.device.ComponentsService;
import com.mivaza.blogic.device.SpsStateService;
import com.mivaza.blogic.device.UnitsService;
import com.mivaza.blogic.management.JobsService;
import com.mivaza.blogic.utils.aws.s3.AwsS3Service;
import com.mivaza.blogic.management.state.impls.events.SpsCommandStateEvent;
import com.mivaza.blogic.management.state.interfaces.JobStateManager;
import com.mivaza.blogic.utils.JobUtils;
import com.mivaza.blogic.utils.common.CommonUtils;
import com.mivaza.common.validation.LmsException;
import com.mivaza.dal.dao.model.management.CommandArgumentsImpl;
import com.mivaza.dal.dao.model.management.Job;
import com.mivaza.dal.dao.model.management.JobImpl;
import com.mivaza.dal.dao.model.management.JobStatus;
import com.mivaza.dal.dao.model.management.JobType;
import com.mivaza.dal.dao.model.management.JobsRepository;
import com.mivaza.foundations.messaging.LmsResponseMessage;
import com.mivaza.foundations.messaging.MessageStatus;
import com.mivaza.messaging.sps.protocol.commands.CommandArgsOptions.SetCurrentPayload;
import com.mivaza.messaging.sps.protocol.commands.RequestCommandArguments;
import com.mivaza.stubs.worker.WorkerStandIn;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;

/** FOTA end to end: the firmware repository on the S3 stand-in, Kafka and the worker/unit stand-in. */
class FotaCommandTest extends LmsContextTestBase {

    private static WorkerStandIn worker;

    @Autowired
    private SpsCommandService spsCommandService;
    @Autowired
    private UnitsService unitsService;
    @Autowired
    private ComponentsService componentsService;
    @Autowired
    private JobsService jobsService;
    @Autowired
    private SpsStateService spsStateService;
    @Autowired
    private AwsS3Service s3;
    @Autowired
    private LMSPropertiesService properties;
    @Autowired
    private JobsRepository jobsRepository;
    @Autowired
    private JobStateManager jobStateManager;

    @BeforeAll
    static void startWorker() throws InterruptedException {
        worker = new WorkerStandIn();
        worker.start();
    }

    @AfterAll
    static void stopWorker() {
        worker.stop();
    }

    @Test
    void fotaRunsSpawnedChainUntilUnitReports() throws Exception {
        UnitDto unit = newUnit();
        String serial = unit.getSerialNumber();
        String location = "t" + unique(8) + "/fw-1.7";
        String jobId = startFota(serial, location);

        assertEquals("IN_PROGRESS", await(jobId, "IN_PROGRESS").getStatus());
        assertEquals("A FOTA job is already running for this SPS",
                assertThrows(LmsException.class, () -> spsCommandService.handleFotaCommand(serial, fota(location))).getErrorReason());

        assertEquals("SUCCESS", await(jobId, "SUCCESS").getStatus());
        assertEquals(List.of("FOTA_S3_UPLOAD:SUCCESS", "FOTA_SET_DATA_APN:SUCCESS", "SET_SELF_INVOKED_SMS_DESTINATION:SUCCESS",
                "FOTA_SET_URL:SUCCESS", "SET_BATTERY_CURRENCY:SUCCESS", "FOTA_TRIGGER:SUCCESS"), spawned(jobId));
        SpsStateDto state = spsStateService.listSpsStates(null, serial).getItems().get(0);
        assertEquals("IDLE:UPGRADE_DONE", state.getFotaStatus() + ":" + state.getFotaStatusMsg());
        assertTrue(componentsService.listComponents(unit.getId()).getItems().stream()
                .anyMatch(c -> c.getType().equals("IDU") && "1.7".equals(c.getSwVer())), "IDU version");

        // finalization deletes the per-unit image
        String unitImages = "sps/job-" + jobId + "-";
        for (int i = 0; i < 60 && !s3.listImageVersions(bucket(), unitImages).getItems().isEmpty(); i++) {
            Thread.sleep(500);
        }
        assertTrue(s3.listImageVersions(bucket(), unitImages).getItems().isEmpty(), "per-unit image left");

        FotaCommand late = fota(location);
        late.setDownloadTimeWindow(40);
        assertEquals("Upgrade window time 35 must be later than the download window end 40",
                assertThrows(LmsException.class, () -> spsCommandService.handleFotaCommand(serial, late)).getErrorReason());
    }

    @Test
    void failedDownloadReportedByUnitFailsFota() throws Exception {
        String serial = newUnit().getSerialNumber();
        String jobId = startFota(serial, "t" + unique(8) + "/fw-2.3");
        await(jobId, "IN_PROGRESS");
        // Once the URL is sent, the per-unit image is taken away before the unit downloads it.
        for (int i = 0; i < 180 && spawned(jobId).stream().noneMatch(s -> s.startsWith("SET_BATTERY_CURRENCY")); i++) {
            Thread.sleep(200);
        }
        s3.deleteObject(bucket(), "sps/job-" + jobId + "-" + serial + "-idu-2.3/idu-fw-2.3.bin");

        JobDto job = await(jobId, "FAILED");
        assertEquals("FAILED", job.getStatus());
        assertTrue(job.getSubJobs().get(0).getSteps().stream()
                .anyMatch(step -> (step.getDescription() + ":" + step.getStatus()).equals("Idle-Image download failed:ERROR")), "report step");
        SpsStateDto state = spsStateService.listSpsStates(null, serial).getItems().get(0);
        assertEquals("IDLE:DOWNLOAD_FAILED", state.getFotaStatus() + ":" + state.getFotaStatusMsg());
    }

    @Test
    void runningFotaIsAborted() throws Exception {
        String serial = newUnit().getSerialNumber();
        String jobId = startFota(serial, "t" + unique(8) + "/fw-2.1");
        await(jobId, "IN_PROGRESS");
        JobControlRequestDto abort = new JobControlRequestDto();
        abort.setAction("abort");
        jobsService.controlJob(jobId, abort);

        assertEquals("ABORTED", await(jobId, "ABORTED").getStatus());
        SpsStateDto state = spsStateService.listSpsStates(null, serial).getItems().get(0);
        assertEquals("ABORT_COMMAND", state.getFotaStatusMsg());
    }

    @Test
    void batteryCurrentReplyUnlikeItsRequestFailsTheJob() throws Exception {
        String start = SetCurrentPayload.START_TIME.getKey(), duration = SetCurrentPayload.DURATION.getKey();
        Map<Map<String, String>, String> replies = Map.of(
                Map.of(start, "100"), "'duration is' missing from battery set current command response",
                Map.of(start, "100", duration, "999"), "'duration in command response is not the same as request's duration");
        for (Map.Entry<Map<String, String>, String> reply : replies.entrySet()) {
            String phone = "+9" + unique(9), token = unique(6);
            Job job = batteryCurrentJobSent(phone, token, Map.of(start, "100", duration, "620"));
            jobStateManager.handleEvent(SpsCommandStateEvent.build(
                    new LmsResponseMessage(token, phone, MessageStatus.SUCCESS, "unit reply", reply.getKey())));
            JobDto done = await(job.getId().toString(), "FAILED");
            assertEquals("FAILED", done.getStatus());
            assertEquals(reply.getValue(), done.getResponseLog());
        }
    }

    /** A battery current job of the FOTA chain, its request sent to the unit and its sub-job awaiting the reply. */
    private Job batteryCurrentJobSent(String phone, String token, Map<String, String> arguments) {
        Job job = new JobImpl();
        job.setType(JobType.SET_BATTERY_CURRENCY);
        job.setRequestId(UUID.randomUUID().toString());
        job.setStatus(JobStatus.IN_PROGRESS);
        job.setTenantName("tenant-a");
        Date now = new Date();
        job.setStatusUpdateDate(now);
        job.setCreationDate(now);
        job.setUpdateDate(now);
        RequestCommandArguments request = new RequestCommandArguments();
        arguments.forEach(request::addArgument);
        CommandArgumentsImpl commandArguments = JobUtils.commandArgumentsFromRequest(request);
        commandArguments.setDestinationId(phone);
        commandArguments.setSecurityToken(token);
        commandArguments.setJob(job);
        job.setCommandArguments(commandArguments);
        job = jobsRepository.save(job);
        jobsRepository.save(JobUtils.createSubJobFromParent(job));
        return job;
    }

    private String startFota(String serial, String location) {
        byte[] image = ("firmware " + location).getBytes();
        s3.uploadObject(bucket(), "versions/" + location + "/idu.bin", new ByteArrayInputStream(image), image.length);
        MDC.put(CommonUtils.REQUEST_ID, UUID.randomUUID().toString());
        return spsCommandService.handleFotaCommand(serial, fota(location)).getJobId();
    }

    private static FotaCommand fota(String location) {
        FotaCommand cmd = new FotaCommand();
        cmd.setEncrypted(false); // a FOTA job has no unit to take the flag from
        cmd.setImageLocation(location);
        cmd.setImageName("idu.bin");
        return cmd;
    }

    /** Polls the job (with its sub-jobs and their steps) until it has the status, up to 90 s. */
    private JobDto await(String jobId, String status) throws InterruptedException {
        JobDto job = jobsService.getJobDetails(jobId, true, true);
        for (int i = 0; i < 180 && !job.getStatus().equals(status); i++) {
            Thread.sleep(500);
            job = jobsService.getJobDetails(jobId, true, true);
        }
        return job;
    }

    /** "TYPE:STATUS" of each job the FOTA job spawned, in order. */
    private List<String> spawned(String jobId) {
        List<String> spawned = new ArrayList<>();
        for (JobStepDto step : jobsService.getJobDetails(jobId, true, true).getSubJobs().get(0).getSteps()) {
            if (step.getSpawnedJobId() != null) {
                JobDto job = jobsService.getJobDetails(step.getSpawnedJobId().toString(), false, false);
                spawned.add(job.getName() + ":" + job.getStatus());
            }
        }
        return spawned;
    }

    private String bucket() {
        return properties.getProperty("firmware.version.s3repo.bucketName").getValue();
    }

    /** A managed unit, bundled as a user would, with the session of its tenant associated. */
    private UnitDto newUnit() {
        associateSession("1001", "tenant-a", "LMS_ADMIN");
        String serial = unique(9);
        UnitForBundle bundle = new UnitForBundle();
        bundle.setUnitSerialNumber(serial);
        bundle.setPhoneNumber("+9" + serial);
        bundle.setIduSerialNumber(component("IDU-" + serial, "IDU"));
        bundle.setIdugwSerialNumber(component("GW-" + serial, "IDUGW"));
        bundle.setBatterySerialNumber(component("BAT-" + serial, "Battery"));
        return unitsService.bundleUnit(bundle);
    }

    private String component(String serial, String type) {
        ComponentForCreate component = new ComponentForCreate();
        component.setSerialNumber(serial);
        component.setType(type);
        ComponentDto created = componentsService.createComponent(component);
        return created.getSerialNumber();
    }
}
