package com.mivaza.foundations.messaging.kafka;

import com.mivaza.foundations.LmsConfiguration;
import com.mivaza.foundations.messaging.MessagingManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the records of one topic; MessagingManager creates it by reflection with the 4-argument
 * constructor and hands it each record's value.
 */
public abstract class MessageConsumeHandlerBase<T> {
    private static final Logger logger = LoggerFactory.getLogger(MessageConsumeHandlerBase.class);

    protected final MessagingManager manager;
    protected final LmsConfiguration cfg;
    protected final LmsConfiguration handlerCfg;
    private final String topicName;

    public MessageConsumeHandlerBase(MessagingManager manager, LmsConfiguration cfg, LmsConfiguration handlerCfg,
                                     String topicName) {
        this.manager = manager;
        this.cfg = cfg;
        this.handlerCfg = handlerCfg;
        this.topicName = topicName;
    }

    public String getTopicName() {
        return topicName;
    }

    /**
     * A failing record is logged and skipped, so the consumer goes on with the next one.
     */
    public void handle(T msg) {
        try {
            handleInternal(msg);
        } catch (Exception e) {
            logger.error("Failed to handle message from topic '" + topicName + "' in " + getClass().getSimpleName(), e);
        }
    }

    protected abstract void handleInternal(T msg) throws Exception;
}
