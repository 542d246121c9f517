/*
 * Event for a job id and status that can also carry an `LMSStatus`, returned by `getMessage`, and
 * free text; the two-argument constructor leaves both null. It wraps no response message, so the
 * inherited token and destination are null.
 */
package com.mivaza.blogic.management.state.impls.events;

import com.mivaza.common.localization.LMSStatus;
import com.mivaza.foundations.messaging.MessageStatus;

public class InternalStateEvent extends SpsCommandStateEvent {

    private LMSStatus message;
    private String literalMessage;

    public InternalStateEvent(long jobId, MessageStatus status) {
        super(jobId, status);
    }

    public InternalStateEvent(long jobId, MessageStatus status, LMSStatus lmsStatus, String literalMessage) {
        super(jobId, status);
        this.message = lmsStatus;
        this.literalMessage = literalMessage;
    }

    @Override
    public LMSStatus getMessage() {
        return message;
    }

    public String getLiteralMessage() {
        return literalMessage;
    }

}
