package com.mivaza.blogic.device.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.mivaza.api.client.common.AsyncRequestResponse;
import com.mivaza.api.client.model.device.ComponentForCreate;
import com.mivaza.api.client.model.device.SpsCommandLogDto;
import com.mivaza.api.client.model.device.SpsForCompose;
import com.mivaza.api.client.model.device.UnitDto;
import com.mivaza.api.client.model.device.UnitForBundle;
import com.mivaza.api.client.model.device.command.ActivationCommand;
import com.mivaza.api.client.model.device.command.DailyTelemetryCommand;
import com.mivaza.api.client.model.device.command.GetFotaStatusCommand;
import com.mivaza.api.client.model.device.command.SetOperationalModeCommand;
import com.mivaza.api.client.model.device.command.SetPhoneCommand;
import com.mivaza.api.client.model.device.command.WhoAmICommand;
import com.mivaza.api.client.model.device.telemetry.DailyTelemetryDto;
import com.mivaza.api.client.model.device.telemetry.WhoAmIDto;
import com.mivaza.api.client.model.management.JobDto;
import com.mivaza.api.client.model.management.JobStepDto;
import com.mivaza.blogic.LmsContextTestBase;
import com.mivaza.blogic.device.AuditLogsService;
import com.mivaza.blogic.device.ComponentsService;
import com.mivaza.blogic.device.SpsCommandLogsService;
import com.mivaza.blogic.device.SpsStateService;
import com.mivaza.blogic.device.UnitsService;
import com.mivaza.blogic.device.telemetry.DailyTelemetryService;
import com.mivaza.blogic.device.telemetry.WhoAmIService;
import com.mivaza.blogic.management.JobsService;
import com.mivaza.blogic.utils.common.CommonUtils;
import com.mivaza.common.validation.LmsException;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos.ActivationTopUp;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos.MessagingResponse;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos.MessagingResponse.Type;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos.RawData;
import com.mivaza.stubs.worker.WorkerStandIn;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Each SPS command end to end: SpsCommandService, Kafka, the job state machine and the worker
 * stand-in answering as the unit.
 */
class SpsCommandsTest extends LmsContextTestBase {

    /** The tenant of top-up activations (messaging.properties consumer.activation-top-up.cfg.tenantName). */
    static final String TENANT = "tenant-a";
    static final List<String> STEPS = List.of("Job created", "Message enqueued", "Message in processing",
            "SPS command queued at MNO", "SPS command response acknowledged", "SPS command raw response received",
            "SPS command data response received successfully");

    private static WorkerStandIn worker;

    @Autowired
    private SpsCommandService commands;
    @Autowired
    private UnitsService units;
    @Autowired
    private ComponentsService components;
    @Autowired
    private JobsService jobs;
    @Autowired
    private WhoAmIService whoAmIs;
    @Autowired
    private DailyTelemetryService dailies;
    @Autowired
    private SpsCommandLogsService logs;
    @Autowired
    private SpsStateService states;
    @Autowired
    private AuditLogsService audits;

    @BeforeAll
    static void startWorker() throws Exception {
        worker = new WorkerStandIn();
        worker.start();
    }

    @AfterAll
    static void stopWorker() {
        worker.stop();
    }

    @Test
    void whoAmIAndDailyTelemetryAreStored() throws Exception {
        UnitDto unit = newUnit();
        String serial = unit.getSerialNumber();
        JobDto job = succeeded(run(() -> commands.whoAmI(serial, new WhoAmICommand())));
        WhoAmIDto whoAmI = whoAmIs.getRecordByJobId(Long.parseLong(job.getSubJobs().get(0).getId()));
        assertEquals(unit.getPhoneNumber(), whoAmI.getMsisdn());
        assertEquals("1.4", whoAmI.getIduSwVersion());
        assertEquals(unit.getId(), whoAmI.getSpsId().toString());
        assertEquals(whoAmI.getId(), whoAmIs.getListBySpsId(unit.getId(), 10).getItems().get(0).getId());

        DailyTelemetryCommand daily = new DailyTelemetryCommand();
        daily.setDataIndex(1);
        job = succeeded(run(() -> commands.dailyTelemetry(serial, daily)));
        DailyTelemetryDto record = dailies.getRecordByJobId(Long.parseLong(job.getSubJobs().get(0).getId()));
        assertEquals(34, record.getMaxTemperature());
        assertEquals(24, record.getDataPackets().size());
        Date day = record.getTelemetryTimeStamp(), later = new Date(day.getTime() + 1000);
        assertEquals(List.of(record.getId()), ids(dailies.getListBySpsIdAndDateRange(unit.getId(), 10, day, day).getItems()));
        assertTrue(dailies.getListBySpsIdAndDateRange(unit.getId(), 10, later, null).getItems().isEmpty());
        dailies.deleteRecord(record.getId());
        assertTrue(dailies.getListBySpsId(unit.getId(), 10).getItems().isEmpty());

        // Raw request and response of both commands, newest first.
        List<SpsCommandLogDto> raw = logs.getSpsCommandLogRequests(null, null, unit.getPhoneNumber(), null, null, null).getItems();
        assertEquals(2, raw.size());
        assertEquals(job.getSubJobs().get(0).getId(), raw.get(0).getJobId());
        assertTrue(raw.stream().allMatch(r -> r.getResponses().size() == 1), raw.toString());
    }

    @Test
    void setCommandsSucceed() throws Exception {
        UnitDto unit = newUnit();
        String serial = unit.getSerialNumber();
        ActivationCommand set = new ActivationCommand();
        set.setTime(30);
        set.setAccumulate(false);
        succeeded(run(() -> commands.setActivation(serial, set)));
        ActivationCommand more = new ActivationCommand();
        more.setTime(60);
        more.setAccumulate(true);
        succeeded(run(() -> commands.accumulatedActivation(serial, more)));
        long minutesLeft = (units.getUnit(unit.getId()).getActivationEnd().getTime() - System.currentTimeMillis()) / 60_000;
        assertTrue(minutesLeft >= 88 && minutesLeft <= 90, "minutes left " + minutesLeft);

        SetOperationalModeCommand mode = new SetOperationalModeCommand();
        mode.setMode(1);
        succeeded(run(() -> commands.setOperationalModeCommand(serial, mode)));
        assertEquals("FIELD", units.getUnit(unit.getId()).getOperationalMode());
        assertEquals("FIELD", states.listSpsStates(null, serial).getItems().get(0).getEncryptionMode());

        for (String direction : List.of("incoming", "outgoing")) {
            SetPhoneCommand phone = new SetPhoneCommand();
            phone.setDirection(direction);
            phone.setPhoneNumber("+1555" + unique(7));
            succeeded(run(() -> commands.setPhoneCommand(serial, phone)));
        }

        JobDto status = succeeded(run(() -> commands.getFotaStatus(serial, new GetFotaStatusCommand())));
        Map<String, String> reported = jobs.getJobDetails(status.getSubJobs().get(0).getId(), null, null).getArguments().getArgs();
        assertEquals("Idle", reported.get("unit_status"));
        assertEquals("1.4", reported.get("idu_ver"));
    }

    @Test
    void mistakesAreRefusedBeforeAnyJob() {
        UnitDto unit = newUnit();
        Supplier<List<String>> newestJob = () -> jobs.listJobs(null, null, null, null, 1).getItems().stream()
                .map(JobDto::getId).collect(Collectors.toList());
        List<String> before = newestJob.get();
        MDC.put(CommonUtils.REQUEST_ID, UUID.randomUUID().toString());
        assertThrows(LmsException.class, () -> commands.whoAmI("0" + unique(9), new WhoAmICommand()));
        DailyTelemetryCommand daily = new DailyTelemetryCommand();
        daily.setDataIndex(8);
        assertThrows(LmsException.class, () -> commands.dailyTelemetry(unit.getSerialNumber(), daily));
        assertEquals(before, newestJob.get());
    }

    @Test
    void activationTopUpStartsAccumulatedActivation() throws Exception {
        String from = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").format(new Date());
        UnitDto unit = newUnit();
        String owner = "+8" + unique(9);
        SpsForCompose sps = new SpsForCompose();
        sps.setUnitSerialNumber(unit.getSerialNumber());
        sps.setPanelSerialNumber(component(components, "PAN-", unit.getSerialNumber(), "Panel"));
        sps.setCrmAssetId("crm-" + unit.getSerialNumber());
        sps.setOwnerPhone(owner);
        units.composeSps(sps);

        byte[] topUp = ActivationTopUp.newBuilder().setSourcePhone(owner).setDestinationNumber(unit.getPhoneNumber()).build().toByteArray();
        produce(System.getProperty("topic.ACTIVATION_TOP_UP", "lms.activation.topup"), topUp);
        JobDto job = null;
        for (int i = 0; i < 300 && job == null; i++) {
            List<JobDto> started = jobs.listJobs(null, "sessionless", null, unit.getSerialNumber(), null).getItems();
            job = started.isEmpty() ? null : started.get(0);
            Thread.sleep(100);
        }
        assertNotNull(job, "no job for the top-up");
        assertEquals("ACTIVATION", succeeded(job).getName());
        String audited = "(id:" + job.getId() + ")";
        assertTrue(audits.getAuditLogs(from, null).getItems().stream().anyMatch(l -> l.getActionData().endsWith(audited)), "audit entry");
        long minutesLeft = (units.getUnit(unit.getId()).getActivationEnd().getTime() - System.currentTimeMillis()) / 60_000;
        assertTrue(minutesLeft >= 58 && minutesLeft <= 60, "minutes left " + minutesLeft);
    }

    @Test
    void rawRequestOfNoJobIsLogged() throws Exception {
        String phone = "+97250" + unique(9);
        produce(System.getProperty("topic.SPS_CMD_RAW_REQ", "sps.command.raw.request"), MessagingResponse.newBuilder()
                .setType(Type.Raw).setRequestId(4711).setDestinationAddress(phone)
                .setExtension(RawData.data, RawData.newBuilder().setMsgBytes(ByteString.copyFromUtf8("sms")).build()).build().toByteArray());
        List<SpsCommandLogDto> raw = List.of();
        for (int i = 0; i < 300 && raw.isEmpty(); i++) {
            Thread.sleep(100);
            raw = logs.getSpsCommandLogRequests(null, null, phone, null, null, null).getItems();
        }
        assertEquals(1, raw.size());
        assertEquals("0", raw.get(0).getJobId());
        assertEquals("4711", raw.get(0).getRequestIv());
    }

    @Test
    void logFiltersOfConcurrentRequestsAreEachParsed() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
        List<String> dates = IntStream.range(0, 5_000).mapToObj(i -> format.format(new Date(1_500_000_000_000L + i * 86_400_123L)))
                .collect(Collectors.toList());
        // each request is refused for its page size, which is checked after both dates are parsed
        dates.parallelStream().forEach(date -> assertEquals("Invalid parameter page size", assertThrows(LmsException.class,
                () -> logs.getSpsCommandLogRequests(null, 0L, null, date, date, null)).getMessage()));
    }

    /** Produces a message on a topic the program consumes, as the worker or the payment system does. */
    private static void produce(String topic, byte[] message) throws Exception {
        try (KafkaProducer<String, byte[]> producer = new KafkaProducer<>(Map.of(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG,
                System.getProperty("kafka.bootstrap", "localhost:9092")), new StringSerializer(), new ByteArraySerializer())) {
            producer.send(new ProducerRecord<>(topic, message)).get();
        }
    }

    private JobDto succeeded(JobDto job) throws InterruptedException {
        job = awaitFinal(jobs, job.getId());
        assertEquals("SUCCESS", job.getStatus(), job.getResponseLog());
        assertEquals(1, job.getSubJobs().size());
        JobDto sub = job.getSubJobs().get(0);
        assertEquals("SUCCESS", sub.getStatus());
        // The raw response comes on its own topic, so its step may come before the status steps.
        assertEquals(new TreeSet<>(STEPS), sub.getSteps().stream().map(JobStepDto::getName).collect(Collectors.toCollection(TreeSet::new)));
        return job;
    }

    private JobDto run(Supplier<AsyncRequestResponse> command) {
        return jobs.getJobDetails(submit(command), true, true);
    }

    /** Makes the call as the REST layer would (with a request id in the MDC), returns the job id. */
    static String submit(Supplier<AsyncRequestResponse> command) {
        MDC.put(CommonUtils.REQUEST_ID, UUID.randomUUID().toString());
        return command.get().getJobId();
    }

    /** Polls the job, with its sub-jobs and their steps, until it is final (at most 30 s). */
    static JobDto awaitFinal(JobsService jobs, String id) throws InterruptedException {
        JobDto job = jobs.getJobDetails(id, true, true);
        for (int i = 0; i < 300 && !List.of("SUCCESS", "FAILED", "ABORTED", "SUB_OPTIMAL").contains(job.getStatus()); i++) {
            Thread.sleep(100);
            job = jobs.getJobDetails(id, true, true);
        }
        return job;
    }

    private UnitDto newUnit() {
        associateSession("1001", TENANT, "LMS_ADMIN");
        return newUnit(units, components);
    }

    /** A managed unit bundled from new components as a user does it, in the tenant of the session. */
    static UnitDto newUnit(UnitsService units, ComponentsService components) {
        String s = unique(9);
        UnitForBundle bundle = new UnitForBundle();
        bundle.setUnitSerialNumber(s);
        bundle.setPhoneNumber("+97250" + s);
        bundle.setIduSerialNumber(component(components, "IDU-", s, "IDU"));
        bundle.setIdugwSerialNumber(component(components, "GW-", s, "IDUGW"));
        bundle.setBatterySerialNumber(component(components, "BAT-", s, "Battery"));
        return units.bundleUnit(bundle);
    }

    private static String component(ComponentsService components, String prefix, String serial, String type) {
        ComponentForCreate component = new ComponentForCreate();
        component.setSerialNumber(prefix + serial);
        component.setType(type);
        return components.createComponent(component).getSerialNumber();
    }

    private static List<String> ids(List<DailyTelemetryDto> records) {
        return records.stream().map(DailyTelemetryDto::getId).collect(Collectors.toList());
    }
}
