/*
 * Turns an LMS response message, or a bare request or job id, into a state event. Instances come
 * from the static `build` methods, since most constructors are private; the package-private job-id
 * constructor serves subclasses such as `InternalStateEvent`. Response builds take the message
 * status from the message itself. Token and destination are the wrapped message's id and
 * destination, or null without a message. The medium message id is set only through its setter.
 */
package com.mivaza.blogic.management.state.impls.events;

import com.mivaza.blogic.management.state.impls.StateEventBase;
import com.mivaza.foundations.messaging.LmsMessage;
import com.mivaza.foundations.messaging.LmsResponseMessage;
import com.mivaza.foundations.messaging.MessageStatus;

public class SpsCommandStateEvent extends StateEventBase {

    private String   mediumMessageId;
    private LmsMessage message;

    private SpsCommandStateEvent(String jobRequestId, MessageStatus msgStatus) {
        super(jobRequestId, msgStatus);
    }

    private SpsCommandStateEvent(LmsMessage message, MessageStatus msgStatus) {
        super(msgStatus);
        this.message = message;
    }

    SpsCommandStateEvent(long jobId, MessageStatus msgStatus) {
        super(jobId, msgStatus);
    }

    private SpsCommandStateEvent(long jobId, LmsMessage message, MessageStatus msgStatus) {
        super(jobId, msgStatus);
        this.message = message;
    }

    public static SpsCommandStateEvent build(long jobId, LmsResponseMessage message) {
        return new SpsCommandStateEvent(jobId, message, message.getStatus());
    }

    /**
     * No job id or request id is set here; both stay null until `setTargetJob` is called.
     */
    public static SpsCommandStateEvent build(LmsResponseMessage message) {
        return new SpsCommandStateEvent(message, message.getStatus());
    }

    public static SpsCommandStateEvent build(String jobRequestId, MessageStatus msgStatus) {
        return new SpsCommandStateEvent(jobRequestId, msgStatus);
    }

    @Override
    public String getMediumMessageId() {
        return mediumMessageId;
    }

    public void setMediumMessageId(String messageId) {
        this.mediumMessageId = messageId;
    }

    @Override
    public String getSecurityToken() {
        return (message != null) ? message.getId() : null;
    }

    @Override
    public String getDestinationId() {
        return (message != null) ? message.getDestination() : null;
    }

    public LmsMessage getResponseMessage() {
        return message;
    }

}
