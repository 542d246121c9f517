package com.mivaza.blogic.status;

import com.mivaza.api.clients.model.SystemStatusDto;
import com.mivaza.blogic.LmsContextTestBase;
import com.mivaza.foundations.messaging.MessagingManager;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.*;

class SystemServiceTest extends LmsContextTestBase {

    @Autowired
    private ApplicationContext context;
    @Autowired
    private SystemService systemService;

    @Test
    void okWithUptimeWhenDatabaseAndKafkaLoopbackAnswer() throws Exception {
        // The loopback waits only 300 ms, and its consumer joins its group a few seconds after the
        // start: ask again until it has.
        SystemStatusDto status = systemService.getStatus();
        for (int i = 0; i < 30 && !"OK".equals(status.getStatus()); i++) {
            Thread.sleep(500);
            status = systemService.getStatus();
        }
        assertEquals("OK", status.getStatus());
        assertTrue(status.getUptime().matches("\\d+ days, \\d+:\\d+:\\d+"), status.getUptime());
    }

    @Test
    void errorWhenBrokerIsDown() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The program's messaging configuration, its broker address overridden as a system property.
        String bootstrap = System.setProperty("kafka.bootstrap", "localhost:" + closedPort);
        MessagingManager brokerDown;
        try {
            brokerDown = new MessagingManager("messaging.properties");
        } finally {
            if (bootstrap == null) {
                System.clearProperty("kafka.bootstrap");
            } else {
                System.setProperty("kafka.bootstrap", bootstrap);
            }
        }
        // The status service and Kafka qualifier of a child context that holds that manager; the
        // rest comes from the program's context. The producer gives up after its 60 s metadata wait.
        try (AnnotationConfigApplicationContext child = new AnnotationConfigApplicationContext()) {
            child.setParent(context);
            child.register(SystemService.class, KafkaQualifier.class);
            child.refresh();
            child.getBeanFactory().registerSingleton("messagingManager", brokerDown);
            assertEquals("ERROR", child.getBean(SystemService.class).getStatus().getStatus());
        } finally {
            brokerDown.shutDown();
        }
    }
}
