/*
 * Shuts down the shared messaging manager when the Spring context closes. Spring hands the context
 * to setApplicationContext, and the PreDestroy hook later looks up the bean named messagingManager
 * in it and calls shutDown.
 */
package com.mivaza.blogic.device.command.consumers;

import com.mivaza.foundations.messaging.MessagingManager;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class MessagingLoader implements ApplicationContextAware {
    private static final Logger logger = LoggerFactory.getLogger(MessagingLoader.class);

    private ApplicationContext applicationContext;

    @PreDestroy
    private void shutdown() {
        // Any failure, including a missing bean, is logged and not rethrown, so the context's own
        // shutdown continues.
        try {
            logger.info("Shutting down messaging manager");
            MessagingManager messagingManager = applicationContext.getBean("messagingManager", MessagingManager.class);
            messagingManager.shutDown();
        } catch (Exception e) {
            logger.error("Messaging manager shutdown operation failed", e);
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
