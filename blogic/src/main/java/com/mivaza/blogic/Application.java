package com.mivaza.blogic;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the business-logic service: loads the Spring context, closes it on shutdown (Ctrl-C).
 */
public class Application {
    private static final Logger logger = LoggerFactory.getLogger(Application.class);

    public static void main(String[] args) throws InterruptedException {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("lms-context.xml");
        context.registerShutdownHook();
        logger.info("LMS business logic started");
        Thread.currentThread().join();
    }
}
