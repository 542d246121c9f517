package com.mivaza.blogic.device.command;

import static com.mivaza.blogic.device.command.SpsCommandsTest.awaitFinal;
import static com.mivaza.blogic.device.command.SpsCommandsTest.newUnit;
import static com.mivaza.blogic.device.command.SpsCommandsTest.submit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivaza.api.client.model.device.command.DailyTelemetryCommand;
import com.mivaza.api.client.model.device.command.SetPhoneCommand;
import com.mivaza.api.client.model.device.command.WhoAmICommand;
import com.mivaza.api.client.model.management.JobControlRequestDto;
import com.mivaza.api.client.model.management.JobDto;
import com.mivaza.blogic.LmsContextTestBase;
import com.mivaza.blogic.device.ComponentsService;
import com.mivaza.blogic.device.UnitsService;
import com.mivaza.blogic.management.JobsService;
import com.mivaza.blogic.management.state.ExecutorsRepository;
import com.mivaza.blogic.management.state.Utils;
import com.mivaza.blogic.management.state.config.StateManagerConfiguration;
import com.mivaza.blogic.management.state.config.StateManagerConfiguration.StateEventHandlerDefinition;
import com.mivaza.blogic.management.state.interfaces.ExecutorsRepoCreator;
import com.mivaza.blogic.management.state.interfaces.StateEventResolver;
import com.mivaza.common.validation.LmsException;
import com.mivaza.dal.dao.model.management.JobImpl;
import com.mivaza.dal.dao.model.management.JobType;
import com.mivaza.foundations.LmsConfiguration;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * What becomes of a command job when no unit answers (no worker runs here): its timeout, the retry
 * policies, an abort, and the statistics of the handlers' thread pools.
 */
class SpsCommandJobsTest extends LmsContextTestBase {

    @Autowired
    private SpsCommandService commands;
    @Autowired
    private UnitsService units;
    @Autowired
    private ComponentsService components;
    @Autowired
    private JobsService jobs;
    @Autowired
    private StateEventResolver resolver;
    @Autowired
    private ExecutorsRepoCreator executorsRepoCreator;

    private String serial;

    @BeforeEach
    void unit() {
        associateSession("1001", SpsCommandsTest.TENANT, "LMS_ADMIN");
        serial = newUnit(units, components).getSerialNumber();
    }

    @Test
    void timedOutJobFailsOrIsRetriedAsItsPolicySays() throws Throwable {
        withHandlers(() -> {
            SetPhoneCommand phone = new SetPhoneCommand();
            phone.setDirection("incoming");
            phone.setPhoneNumber("+1555" + unique(7));
            DailyTelemetryCommand daily = new DailyTelemetryCommand();
            daily.setDataIndex(0);
            String once = submit(() -> commands.setPhoneCommand(serial, phone));
            String twice = submit(() -> commands.whoAmI(serial, new WhoAmICommand()));
            String thrice = submit(() -> commands.dailyTelemetry(serial, daily));

            assertEquals(List.of("FAILED"), failed(once, "Job retry requested for job with no retry policy configured"));
            assertEquals(List.of("ERROR", "FAILED"), failed(twice, "job's retries has been exhausted"));
            JobDto job = awaitFinal(jobs, thrice);
            assertEquals(List.of("ERROR", "ERROR", "FAILED"), failed(thrice, "job's retries has been exhausted"));
            // The time series waits 1 s before the second try and 4 s before the third.
            List<Long> created = job.getSubJobs().stream().map(j -> j.getCreationDate().getTime()).collect(Collectors.toList());
            assertTrue(created.get(2) - created.get(1) > created.get(1) - created.get(0), created.toString());
        }, handler("SetPhoneNumber-no-retry", JobType.SET_PHONE_NUMBER, null, null, null),
                handler("WhoAmI-retry", JobType.WHO_AM_I, "default", "2", "1"),
                handler("DailyTelemetry-retry", JobType.DAILY_TELEMETRY, "timeSeries", "3", "1, 4"));
    }

    @Test
    void runningJobIsAbortedFinalOneIsNot() throws Exception {
        MBeanServer mBeans = ManagementFactory.getPlatformMBeanServer();
        ObjectName whoAmIPool = new ObjectName("com.mivaza.blogic.management", "name", resolver.getExecutor(job(JobType.WHO_AM_I)).getName());
        long completed = (Long) mBeans.getAttribute(whoAmIPool, "CompletedTaskCount");

        String id = submit(() -> commands.whoAmI(serial, new WhoAmICommand()));
        for (int i = 0; i < 100 && jobs.getJobDetails(id, true, null).getSubJobs().isEmpty(); i++) {
            Thread.sleep(100);
        }
        JobControlRequestDto abort = new JobControlRequestDto();
        abort.setAction("abort");
        jobs.controlJob(id, abort);
        JobDto job = awaitFinal(jobs, id);
        assertEquals("ABORTED", job.getStatus());
        assertEquals("ABORTED", job.getSubJobs().get(0).getStatus());
        assertThrows(LmsException.class, () -> jobs.controlJob(id, abort));

        // Each handler's pool is an MBean; this one ran the job's start and its abort.
        assertTrue((Long) mBeans.getAttribute(whoAmIPool, "CompletedTaskCount") >= completed + 2);
        for (JobType type : JobType.values()) {
            String pool = resolver.getExecutor(job(type)).getName();
            assertTrue(mBeans.isRegistered(new ObjectName("com.mivaza.blogic.management", "name", pool)), pool);
        }
    }

    /** Statuses of the job's tries once it is final, the job having failed with that log. */
    private List<String> failed(String id, String log) throws InterruptedException {
        JobDto job = awaitFinal(jobs, id);
        assertEquals("FAILED", job.getStatus());
        assertEquals(log, job.getResponseLog());
        job.getSubJobs().stream().filter(j -> j.getStatus().equals("ERROR"))
                .forEach(j -> assertEquals("JOB_TIMEOUT_ERROR", j.getResponseCode()));
        return job.getSubJobs().stream().map(JobDto::getStatus).collect(Collectors.toList());
    }

    /**
     * Runs the scenario with these handlers in place of the shipped ones of their job types, built as
     * the state manager builds its handlers at start, then puts the shipped ones back.
     */
    private void withHandlers(Executable scenario, StateEventHandlerDefinition... definitions) throws Throwable {
        ExecutorsRepository shipped = new ExecutorsRepository();
        for (JobType type : JobType.values()) {
            shipped.put(Utils.getExecutorKey(type), resolver.getExecutor(job(type)));
        }
        ExecutorsRepository changed = new ExecutorsRepository();
        changed.putAll(shipped);
        changed.putAll(executorsRepoCreator.create(new StateManagerConfiguration(Set.of(definitions))));
        resolver.setExecutorsRepo(changed);
        try {
            scenario.execute();
        } finally {
            resolver.setExecutorsRepo(shipped);
        }
    }

    /** A generic command handler with a 1 s job timeout and the given retry policy, if any. */
    private static StateEventHandlerDefinition handler(String name, JobType type, String retryPolicy, String number, String interval) {
        StateEventHandlerDefinition.Builder builder = new StateEventHandlerDefinition.Builder().setName(name).setJobType(type)
                .setImplName("Generic");
        builder.setTimeout(1);
        if (retryPolicy != null) {
            builder.setRetryPolicyName(retryPolicy);
            builder.setRetryPolicyCfg(new LmsConfiguration(Map.of("number", number, "interval", interval)));
        }
        return builder.build();
    }

    private static JobImpl job(JobType type) {
        JobImpl job = new JobImpl();
        job.setType(type);
        return job;
    }
}
