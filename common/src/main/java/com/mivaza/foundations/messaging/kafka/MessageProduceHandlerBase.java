package com.mivaza.foundations.messaging.kafka;

import com.mivaza.foundations.LmsConfiguration;
import com.mivaza.foundations.messaging.MessagingManager;

/**
 * Serializes the messages submitted on one topic; MessagingManager creates it by reflection with the
 * 4-argument constructor and sends what handleInternal returns (the record's bytes).
 */
public abstract class MessageProduceHandlerBase<T> {

    private final Class<T> msgClass;
    protected final MessagingManager manager;
    protected final LmsConfiguration cfg;
    protected final LmsConfiguration handlerCfg;
    private final String topicName;

    public MessageProduceHandlerBase(Class<T> msgClass, MessagingManager manager, LmsConfiguration cfg,
                                     LmsConfiguration handlerCfg, String topicName) {
        this.msgClass = msgClass;
        this.manager = manager;
        this.cfg = cfg;
        this.handlerCfg = handlerCfg;
        this.topicName = topicName;
    }

    public String getTopicName() {
        return topicName;
    }

    /**
     * A message of another class than this handler's fails with ClassCastException.
     */
    public Object handle(Object msg) throws Exception {
        return handleInternal(msgClass.cast(msg));
    }

    protected abstract Object handleInternal(T msg) throws Exception;
}
