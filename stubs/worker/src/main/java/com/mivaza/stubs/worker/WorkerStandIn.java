/*
 * Stand-in for the messaging worker and the SPS units (SMS side); see README "Stand-ins".
 * It consumes the SPS command requests and answers on the topics the LMS consumes, as the worker and
 * a unit would: the status steps of the SMS (DEQUEUE, ACK_RECEIVED, DRP), the raw request and
 * response records, and the unit's data response to the command (SimulatedUnit). With
 * -Dworker.silent=true it consumes requests and answers nothing (read per request).
 * Topic names and kafka.bootstrap come from messaging.properties, each overridable by a system property.
 */
package com.mivaza.stubs.worker;

import com.google.protobuf.ByteString;
import com.mivaza.foundations.messaging.MessagingTopic;
import com.mivaza.messaging.sps.protocol.commands.CommandArgsOptions.GeneralField;
import com.mivaza.messaging.sps.protocol.commands.SpsProtocol.SpsCommandType;
import com.mivaza.messaging.sps.protocol.utils.ProtocolHelper;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos.DataResponse;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos.MessagingRequest;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos.MessagingRequest.SPSRequest;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos.MessagingRequest.SPSRequest.CmdType;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos.MessagingResponse;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos.MessagingResponse.MessageStatus;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos.MessagingResponse.Type;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos.RawData;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos.StatusResponse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Start with start() (returns once it listens) and end with stop(); one start per instance.
 */
public class WorkerStandIn {
    private static final Logger logger = LoggerFactory.getLogger(WorkerStandIn.class);

    // A message the unit sends on its own carries a negative IV.
    private static final int SELF_INVOKED_IV = -1;

    private final Properties cfg = load("messaging.properties");
    private final Properties profiles = load("units.properties");
    // Delay between two steps of an SMS (status steps, delivery, reply), and from the FOTA trigger to the unit's result.
    private final long stepDelayMs = Long.getLong("worker.step.delay.ms", 200);
    private final long fotaDelayMs = Long.getLong("worker.fota.delay.ms", 3000);
    // All answers and all unit state run on this one thread, in time order, so units need no locking.
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final Map<String, SimulatedUnit> units = new HashMap<>();
    private KafkaProducer<String, byte[]> producer;
    private KafkaConsumer<String, byte[]> consumer;
    private Thread consumerThread;

    public static void main(String[] args) throws InterruptedException {
        WorkerStandIn worker = new WorkerStandIn();
        worker.start();
        Runtime.getRuntime().addShutdownHook(new Thread(worker::stop));
        worker.consumerThread.join();
    }

    public void start() throws InterruptedException {
        String bootstrap = setting("kafka.bootstrap");
        producer = new KafkaProducer<>(Map.<String, Object>of(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrap),
                new StringSerializer(), new ByteArraySerializer());
        // No offsets are committed: each start answers only the requests sent after it. The group is
        // the program's group prefix, so stand-ins of programs on other topics never share a group.
        consumer = new KafkaConsumer<>(Map.<String, Object>of(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrap,
                ConsumerConfig.GROUP_ID_CONFIG, setting("group.prefix") + ".worker-stand-in",
                ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false",
                ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "latest"),
                new StringDeserializer(), new ByteArrayDeserializer());
        CountDownLatch assigned = new CountDownLatch(1);
        consumerThread = new Thread(() -> consume(assigned), "worker-stand-in");
        consumerThread.start();
        if (!assigned.await(60, TimeUnit.SECONDS)) {
            throw new IllegalStateException("Worker stand-in got no partition of its topic within 60 s (" + bootstrap + ")");
        }
        logger.info("Worker stand-in consumes topic '{}' on {}", topic(MessagingTopic.SPS_CMD_REQ), bootstrap);
    }

    public void stop() {
        consumer.wakeup();
        try {
            consumerThread.join(10000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        scheduler.shutdownNow();
        producer.close(Duration.ofSeconds(5));
    }

    private void consume(CountDownLatch assigned) {
        try {
            consumer.subscribe(Collections.singletonList(topic(MessagingTopic.SPS_CMD_REQ)), new ConsumerRebalanceListener() {
                @Override
                public void onPartitionsRevoked(Collection<TopicPartition> partitions) {
                }

                @Override
                public void onPartitionsAssigned(Collection<TopicPartition> partitions) {
                    // Fixes the start offsets now, so that a request sent after start() returns is not skipped.
                    partitions.forEach(consumer::position);
                    assigned.countDown();
                }
            });
            while (true) {
                for (ConsumerRecord<String, byte[]> record : consumer.poll(Duration.ofMillis(500))) {
                    try {
                        handle(MessagingRequest.parseFrom(record.value()).getSpsRequest());
                    } catch (IOException e) {
                        logger.error("Dropped a record that is no MessagingRequest", e);
                    }
                }
            }
        } catch (WakeupException e) {
            // stop()
        } finally {
            consumer.close();
        }
    }

    private void handle(SPSRequest request) {
        logger.info("SPS request:\n{}", request);
        if (Boolean.getBoolean("worker.silent")) {
            logger.info("Silent: request {} to {} is not answered", request.getRequestId(), request.getDestinationAddress());
        } else if (request.getCreationTime() + request.getTtl() < System.currentTimeMillis()) {
            logger.info("Request {} to {} expired before it was sent", request.getRequestId(), request.getDestinationAddress());
        } else {
            later(stepDelayMs, () -> answer(request));
        }
    }

    /**
     * The SMS goes out (DEQUEUE, raw request), the SMS center takes it (ACK_RECEIVED with the medium
     * message id) and delivers it (DRP), then the unit carries out the command and replies.
     */
    private void answer(SPSRequest request) {
        String phone = request.getDestinationAddress();
        int iv = request.getRequestId();
        Map<String, String> args = new LinkedHashMap<>();
        request.getCommandArgsList().forEach(tuple -> args.put(tuple.getKey(), tuple.getValue()));
        SimulatedUnit unit = units.computeIfAbsent(phone, p -> new SimulatedUnit(p, profiles));
        String mediumMessageId = UUID.randomUUID().toString();

        sendStatus(phone, iv, MessageStatus.DEQUEUE, "dequeued by the worker", null);
        send(MessagingTopic.SPS_CMD_RAW_REQ, phone, raw(iv, sms(iv, request.getCmdType(), args)).setDestinationAddress(phone));
        later(stepDelayMs, () -> sendStatus(phone, iv, MessageStatus.ACK_RECEIVED, "accepted by the SMS center", mediumMessageId));
        later(2 * stepDelayMs, () -> sendStatus(phone, iv, MessageStatus.DRP, "delivered to the unit", mediumMessageId));
        later(3 * stepDelayMs, () -> {
            sendReply(unit, ProtocolHelper.resolveResponseIv(iv), unit.execute(request.getCmdType(), args));
            if (request.getCmdType() == CmdType.FOTA_TRIGGER && unit.awaitsUpgrade()) {
                // The unit reports the outcome of the upgrade on its own.
                unit.upgrade = later(fotaDelayMs, () -> sendReply(unit, SELF_INVOKED_IV, unit.upgrade(args)));
            }
        });
    }

    private void sendStatus(String phone, int iv, MessageStatus status, String message, String mediumMessageId) {
        StatusResponse.Builder body = StatusResponse.newBuilder().setResponseMessage(message);
        if (mediumMessageId != null) {
            body.setMediumMessageID(mediumMessageId).setMediumStatusCode("0");
        }
        send(MessagingTopic.SPS_CMD_RES, phone, MessagingResponse.newBuilder().setType(Type.Status).setStatus(status)
                .setRequestId(iv).setDestinationAddress(phone).setExtension(StatusResponse.response, body.build()));
    }

    /**
     * The unit's SMS: the raw response at once, the worker's data response of it one step later.
     */
    private void sendReply(SimulatedUnit unit, int iv, Map<String, String> reply) {
        String phone = unit.getPhone();
        CmdType command = CmdType.valueOf(reply.get(GeneralField.CMD_TYPE.getKey()));
        send(MessagingTopic.SPS_CMD_RAW_RES, phone, raw(iv, sms(iv, command, reply)).setSourceAddress(phone));

        DataResponse.Builder data = DataResponse.newBuilder()
                .setHeader(DataResponse.Header.newBuilder().setTimestamp(Integer.toString(unit.clock())))
                .setEncrypted(unit.isEncrypted());
        reply.forEach((key, value) -> data.addPayload(DataResponse.PayloadTuple.newBuilder().setKey(key).setValue(value)));
        later(stepDelayMs, () -> send(MessagingTopic.SPS_CMD_RES, phone, MessagingResponse.newBuilder().setType(Type.Data)
                .setStatus(MessageStatus.SUCCESS).setRequestId(iv).setDestinationAddress(phone)
                .setExtension(DataResponse.response, data.build())));
    }

    private static MessagingResponse.Builder raw(int iv, byte[] sms) {
        return MessagingResponse.newBuilder().setType(Type.Raw).setRequestId(iv)
                .setExtension(RawData.data, RawData.newBuilder().setMsgBytes(ByteString.copyFrom(sms)).build());
    }

    /**
     * SMS bytes as this stand-in puts them on the air: the IV and the command id (big-endian), then
     * one "key=value" line per argument or tuple.
     */
    private static byte[] sms(int iv, CmdType command, Map<String, String> tuples) {
        StringBuilder text = new StringBuilder();
        tuples.forEach((key, value) -> text.append(key).append('=').append(value).append('\n'));
        byte[] body = text.toString().getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(6 + body.length).putInt(iv)
                .putShort(SpsCommandType.valueOf(command.name()).cCommandId()).put(body).array();
    }

    private void send(MessagingTopic topic, String phone, MessagingResponse.Builder msg) {
        MessagingResponse response = msg.build();
        logger.debug("Sending on {}:\n{}", topic, response);
        producer.send(new ProducerRecord<>(topic(topic), phone, response.toByteArray()), (metadata, e) -> {
            if (e != null) {
                logger.error("Could not send on " + topic, e);
            }
        });
    }

    private ScheduledFuture<?> later(long delayMs, Runnable action) {
        return scheduler.schedule(() -> {
            try {
                action.run();
            } catch (RuntimeException e) {
                logger.error("Worker stand-in step failed", e);
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    private String topic(MessagingTopic topic) {
        return setting("topic." + topic.name());
    }

    private String setting(String key) {
        return System.getProperty(key, cfg.getProperty(key));
    }

    private static Properties load(String resource) {
        Properties props = new Properties();
        try (InputStream in = WorkerStandIn.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException(resource + " is not on the classpath");
            }
            props.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + resource, e);
        }
        return props;
    }
}
