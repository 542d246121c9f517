/*
 * Integration test of the jobs service. Top-level jobs and a sub-job with two steps are saved
 * straight through the repositories, then listing filters, detail flags and deletion are checked
 * through the service. The job helper stores each top-level job with its command arguments, and
 * assertFails matches exact LmsException messages.
 */
package com.mivaza.blogic.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivaza.api.client.model.management.JobDto;
import com.mivaza.api.client.model.management.JobStepDto;
import com.mivaza.api.client.model.management.JobStepType;
import com.mivaza.blogic.LmsContextTestBase;
import com.mivaza.blogic.utils.JobUtils;
import com.mivaza.common.validation.LmsException;
import com.mivaza.dal.dao.model.management.CommandArgumentsImpl;
import com.mivaza.dal.dao.model.management.Job;
import com.mivaza.dal.dao.model.management.JobImpl;
import com.mivaza.dal.dao.model.management.JobStatus;
import com.mivaza.dal.dao.model.management.JobStepsRepository;
import com.mivaza.dal.dao.model.management.JobType;
import com.mivaza.dal.dao.model.management.JobsRepository;
import com.mivaza.messaging.sps.protocol.commands.CommandArgsOptions;
import com.mivaza.messaging.sps.protocol.commands.RequestCommandArguments;

import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;

class JobsServiceTest extends LmsContextTestBase {

    /**
     * Key of the URL CRC32 argument; every job saved by the helper carries it, and the details are
     * expected to leave it out.
     */
    private static final String CRC_KEY = CommandArgsOptions.FotaTriggerPayload.URL_CRC32.getKey();

    @Autowired
    private JobsService service;
    @Autowired
    private JobsRepository jobsRepository;
    @Autowired
    private JobStepsRepository jobStepsRepository;

    @Test
    void listDetailsDelete() {
        // Every listing below passes this serial, and both jobs are saved with it.
        String serial = unique(9);
        Job done = job(serial, JobStatus.SUCCESS), running = job(serial, JobStatus.IN_PROGRESS);
        // The sub-job and its two steps hang under done; running has none.
        Job sub = jobsRepository.save(JobUtils.createSubJobFromParent(done));
        jobStepsRepository.save(JobUtils.createJobStep(sub, JobStepType.MESSAGE_ENQUEUED, JobStatus.SUCCESS, null));
        jobStepsRepository.save(JobUtils.createJobStep(sub, JobStepType.SPS_CMD_RESPONSE_ACK, JobStatus.SUCCESS, null));
        String doneId = done.getId().toString(), runningId = running.getId().toString();

        // Unfiltered, the job saved second comes first.
        assertEquals(List.of(runningId, doneId), ids(service.listJobs(null, null, null, serial, null).getItems()));
        // Exec type session_based with status success matches only done, since running is
        // IN_PROGRESS.
        assertEquals(List.of(doneId), ids(service.listJobs(null, "session_based", "success", serial, null).getItems()));
        // Passing running's id as the first argument leaves only the job saved before it.
        assertEquals(List.of(doneId), ids(service.listJobs(running.getId(), null, null, serial, null).getItems()));
        // A last argument of 1 keeps just the first item of the full list.
        assertEquals(List.of(runningId), ids(service.listJobs(null, null, null, serial, 1).getItems()));
        // Both jobs are saved as session_based, so sessionless matches none.
        assertTrue(service.listJobs(null, "sessionless", null, serial, null).getItems().isEmpty());

        // With both flags true, sub-jobs come back with their steps and the top-level steps stay
        // null.
        JobDto details = service.getJobDetails(doneId, true, true);
        assertEquals(1, details.getSubJobs().size());
        assertEquals(List.of("Message enqueued", "SPS command response acknowledged"), names(details.getSubJobs().get(0).getSteps()));
        assertNull(details.getSteps());
        // With the first flag false, done's own steps list holds the two steps saved on its
        // sub-job.
        assertEquals(2, service.getJobDetails(doneId, false, true).getSteps().size());
        details = service.getJobDetails(doneId, null, null);
        assertNull(details.getSubJobs());
        assertNull(details.getSteps());
        // Of the arguments saved by the helper, a survives and the CRC key does not.
        assertEquals("1", details.getArguments().getArgs().get("a"));
        assertFalse(details.getArguments().getArgs().containsKey(CRC_KEY));
        assertEquals(doneId, service.getJobDetails(sub.getId().toString(), null, true).getParentId());

        // An IN_PROGRESS job may not be deleted; a SUCCESS one can, after which it is not found.
        assertFails("Job delete not allowed", () -> service.deleteJob(runningId));
        service.deleteJob(doneId);
        assertFails("Job not found", () -> service.getJobDetails(doneId, null, null));
    }

    @Test
    void mistakes() {
        // An unknown status string fails with IllegalArgumentException rather than an
        // LmsException.
        assertThrows(IllegalArgumentException.class, () -> service.listJobs(null, null, "bogus", null, null));
        assertFails("Missing parameter", () -> service.getJobDetails(null, null, null));
        // A non-numeric id is rejected as invalid, while a numeric id with no job is reported as
        // not found.
        assertFails("Invalid parameter job id", () -> service.getJobDetails("x", null, null));
        assertFails("Job not found", () -> service.getJobDetails("-1", null, null));
        // Deleting an id with no job is expected not to throw.
        service.deleteJob("-1");
    }

    /** A top-level job stored as SpsCommandService.createJob stores it. */
    private Job job(String serial, JobStatus status) {
        Job job = new JobImpl();
        job.setType(JobType.FOTA);
        job.setRequestId(UUID.randomUUID().toString());
        job.setStatus(status);
        job.setUserId(1001L);
        job.setTenantName("tenant-a");
        Date now = new Date();
        job.setStatusUpdateDate(now);
        job.setCreationDate(now);
        job.setUpdateDate(now);
        // The request carries a plain argument and the CRC key so the details checks can tell them
        // apart.
        RequestCommandArguments request = new RequestCommandArguments();
        request.addArgument("a", "1");
        request.addArgument(CRC_KEY, "secret");
        CommandArgumentsImpl arguments = JobUtils.commandArgumentsFromRequest(request);
        arguments.setExecType("session_based");
        arguments.setUnitSerial(serial);
        // The arguments point back at their job before the job is saved with them.
        arguments.setJob(job);
        job.setCommandArguments(arguments);
        // The saved job is returned so callers read its id from the stored entity.
        return jobsRepository.save(job);
    }

    private static List<String> ids(List<JobDto> jobs) {
        return jobs.stream().map(JobDto::getId).collect(Collectors.toList());
    }

    private static List<String> names(List<JobStepDto> steps) {
        return steps.stream().map(JobStepDto::getName).collect(Collectors.toList());
    }

    /**
     * Passes only when call throws LmsException whose message equals status exactly.
     */
    private static void assertFails(String status, Executable call) {
        assertEquals(status, assertThrows(LmsException.class, call).getMessage());
    }
}
