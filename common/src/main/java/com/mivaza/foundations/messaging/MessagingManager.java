/*
 * Connects the LMS to Kafka from a properties resource. The constructor loads and resolves the
 * keys, collects consumer names, opens one shared producer and creates a producer handler per
 * configured topic. start(), run on the context-refreshed event, gives each consumer its handler,
 * its own KafkaConsumer and a thread that polls and passes record values to the handler. submit()
 * serializes through the topic's handler and waits for the send. shutDown() wakes the consumers,
 * joins their threads and closes the producer.
 */
package com.mivaza.foundations.messaging;

import com.mivaza.foundations.LmsConfiguration;
import com.mivaza.foundations.messaging.kafka.MessageConsumeHandlerBase;
import com.mivaza.foundations.messaging.kafka.MessageProduceHandlerBase;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.util.PropertyPlaceholderHelper;

/**
 * Kafka messaging of the LMS, configured by a properties resource (see messaging.properties):
 * <ul>
 * <li>topic.&lt;MessagingTopic&gt; - the Kafka topic name;</li>
 * <li>producer.&lt;MessagingTopic&gt; - the producer handler class, its settings under producer.&lt;MessagingTopic&gt;.cfg.*;</li>
 * <li>consumer.&lt;name&gt;.topic / .class - a consumer handler, its settings under consumer.&lt;name&gt;.cfg.*.
 * It runs on its own thread in consumer group &lt;group.prefix&gt;.&lt;name&gt;.</li>
 * </ul>
 * A system property of the same name overrides any key, and values may hold ${key} placeholders.
 * Consumers start once the Spring context is refreshed, since their handlers read beans from it.
 */
public class MessagingManager implements ApplicationListener<ContextRefreshedEvent> {
    private static final Logger logger = LoggerFactory.getLogger(MessagingManager.class);

    /**
     * The name may not contain a dot: consumer.jobs.class gives the name jobs, while
     * consumer.a.b.class does not match and is ignored.
     */
    private static final Pattern CONSUMER_CLASS_KEY = Pattern.compile("consumer\\.([^.]+)\\.class");

    private final LmsConfiguration cfg;
    private final List<String> consumerNames = new ArrayList<>();
    private final KafkaProducer<String, byte[]> producer;
    private final Map<MessagingTopic, MessageProduceHandlerBase<?>> producerHandlers = new EnumMap<>(MessagingTopic.class);
    private final List<KafkaConsumer<String, byte[]>> consumers = new ArrayList<>();
    private final List<Thread> consumerThreads = new ArrayList<>();
    private boolean started = false;

    public MessagingManager(String configResource) throws Exception {
        Map<String, String> values = loadConfiguration(configResource);
        this.cfg = new LmsConfiguration(values);
        // Only the names are collected here; their handlers are built in start().
        for (String key : values.keySet()) {
            Matcher matcher = CONSUMER_CLASS_KEY.matcher(key);
            if (matcher.matches()) {
                consumerNames.add(matcher.group(1));
            }
        }
        Properties producerProps = new Properties();
        // A missing bootstrap.servers fails the constructor with IllegalArgumentException.
        producerProps.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, cfg.getRequiredValue("bootstrap.servers"));
        producer = new KafkaProducer<>(producerProps, new StringSerializer(), new ByteArraySerializer());
        for (MessagingTopic topic : MessagingTopic.values()) {
            String className = cfg.getValue("producer." + topic.name());
            // A topic without a producer.<topic> key gets no handler, and submit() on it fails
            // later.
            if (className != null) {
                // The handler class needs a public constructor of (MessagingManager,
                // LmsConfiguration, LmsConfiguration, String). It receives the whole
                // configuration, its own cfg subset and the topic name, which must be configured.
                producerHandlers.put(topic, (MessageProduceHandlerBase<?>) Class.forName(className)
                        .getConstructor(MessagingManager.class, LmsConfiguration.class, LmsConfiguration.class, String.class)
                        .newInstance(this, cfg, cfg.getConfigurationSubSet("producer." + topic.name() + ".cfg"), getTopicName(topic)));
            }
        }
    }

    private static Map<String, String> loadConfiguration(String configResource) throws IOException {
        Properties props = new Properties();
        try (InputStream in = MessagingManager.class.getClassLoader().getResourceAsStream(configResource)) {
            if (in == null) {
                throw new IOException("Messaging configuration '" + configResource + "' not found on the classpath");
            }
            props.load(in);
        }
        PropertyPlaceholderHelper placeholders = new PropertyPlaceholderHelper("${", "}", ":", false);
        // A system property wins over the file for the same key, both for the key's own value and
        // for placeholders.
        PropertyPlaceholderHelper.PlaceholderResolver resolver = key -> System.getProperty(key, props.getProperty(key));
        Map<String, String> values = new HashMap<>();
        for (String key : props.stringPropertyNames()) {
            // An unresolvable placeholder throws, since the helper does not ignore them. Text
            // after a colon is the default; for example ${kafka.host:localhost} gives localhost
            // when neither source has kafka.host.
            values.put(key, placeholders.replacePlaceholders(resolver.resolvePlaceholder(key), resolver));
        }
        return values;
    }

    private String getTopicName(MessagingTopic topic) {
        return cfg.getRequiredValue("topic." + topic.name());
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // Spring may publish this event more than once, for example for child contexts; start()
        // ignores the repeats.
        start();
    }

    /**
     * Creates the consumer handlers and starts one thread per handler. Runs once; later calls do nothing.
     */
    @SuppressWarnings("unchecked")
    public synchronized void start() {
        if (started) {
            return;
        }
        // Set before the loop, so if one handler fails to build, the consumers already started
        // keep running and a later call does not retry.
        started = true;
        for (String name : consumerNames) {
            // The topic value must be the name of a MessagingTopic constant, or valueOf throws
            // IllegalArgumentException.
            String topicName = getTopicName(MessagingTopic.valueOf(cfg.getRequiredValue("consumer." + name + ".topic")));
            MessageConsumeHandlerBase<Object> handler;
            try {
                handler = (MessageConsumeHandlerBase<Object>) Class.forName(cfg.getRequiredValue("consumer." + name + ".class"))
                        .getConstructor(MessagingManager.class, LmsConfiguration.class, LmsConfiguration.class, String.class)
                        .newInstance(this, cfg, cfg.getConfigurationSubSet("consumer." + name + ".cfg"), topicName);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create consumer handler '" + name + "'", e);
            }
            Properties props = new Properties();
            props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, cfg.getRequiredValue("bootstrap.servers"));
            // For example, group.prefix lms and consumer jobs give group lms.jobs, so each
            // consumer name keeps its own offsets.
            props.put(ConsumerConfig.GROUP_ID_CONFIG, cfg.getRequiredValue("group.prefix") + "." + name);
            // A new group starts at the beginning of its topic, so nothing sent before the first start is lost.
            props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
            KafkaConsumer<String, byte[]> consumer = new KafkaConsumer<>(props, new StringDeserializer(), new ByteArrayDeserializer());
            consumers.add(consumer);
            // Each KafkaConsumer is used only by its own thread, apart from wakeup() in
            // shutDown().
            Thread thread = new Thread(() -> consume(consumer, handler), "kafka-consumer-" + name);
            consumerThreads.add(thread);
            thread.start();
            logger.info("Started consumer '{}' ({}) on topic '{}'", name, handler.getClass().getSimpleName(), topicName);
        }
    }

    private void consume(KafkaConsumer<String, byte[]> consumer, MessageConsumeHandlerBase<Object> handler) {
        try {
            consumer.subscribe(Collections.singletonList(handler.getTopicName()));
            while (true) {
                // MessageConsumeHandlerBase.handle catches handler exceptions, so what reaches the
                // catch below comes from subscribe or poll, or from a handler that overrides
                // handle.
                for (ConsumerRecord<String, byte[]> record : consumer.poll(Duration.ofSeconds(1))) {
                    handler.handle(record.value());
                }
            }
        } catch (WakeupException e) {
            // shutDown() woke the consumer up
        } catch (Exception e) {
            logger.error("Consumer of topic '" + handler.getTopicName() + "' stopped", e);
        } finally {
            // Closed on the consuming thread, whatever ended the loop.
            consumer.close();
        }
    }

    public void submit(MessagingTopic topic, Object msg) {
        // Sends with a null key, so the record has no tenant.
        send(topic, null, msg);
    }

    public void submit(MessagingTopic topic, String tenantName, LmsMessage msg) {
        send(topic, tenantName, msg);
    }

    /**
     * Serializes msg through the topic's producer handler and sends the bytes, keyed by the tenant
     * (may be null). Waits for the broker's acknowledgement; any failure is thrown unchecked.
     */
    private void send(MessagingTopic topic, String tenantName, Object msg) {
        MessageProduceHandlerBase<?> handler = producerHandlers.get(topic);
        if (handler == null) {
            throw new IllegalArgumentException("No producer handler configured for topic " + topic);
        }
        try {
            // The handler must return byte[]; anything else throws ClassCastException, which is
            // wrapped below.
            byte[] bytes = (byte[]) handler.handle(msg);
            // get() blocks until the broker acknowledges the record or the send fails.
            producer.send(new ProducerRecord<>(getTopicName(topic), tenantName, bytes)).get();
            logger.debug("Submitted message on topic {}: {}", topic, msg);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to submit message on topic " + topic, e);
        }
    }

    /**
     * Stops the consumers, waits for their threads and closes the producer.
     */
    public synchronized void shutDown() throws InterruptedException {
        for (KafkaConsumer<String, byte[]> consumer : consumers) {
            // wakeup() makes each blocked or next poll throw WakeupException, which ends that
            // consume loop.
            consumer.wakeup();
        }
        for (Thread thread : consumerThreads) {
            thread.join();
        }
        consumers.clear();
        consumerThreads.clear();
        // started stays true, so calling start() after shutDown() does not start the consumers
        // again.
        producer.close();
    }
}
