package com.mivaza.common.validation;

import com.mivaza.common.localization.HttpStatusType;
import com.mivaza.common.localization.LMSStatus;
import com.mivaza.common.localization.LMSStatusDef;
import com.mivaza.common.localization.LocalizedMessageDef;

/**
 * An error answered to the client: the status gives the HTTP status and the message text, the
 * optional reason tells why. Without a status it is GENERAL_ERROR.
 */
public class LmsException extends RuntimeException {

    private final LMSStatus status;
    private final LocalizedMessageDef reason;

    public LmsException(LMSStatus status) {
        this(null, null, new LMSStatusDef(status));
    }

    public LmsException(LMSStatusDef statusDef) {
        this(null, null, statusDef);
    }

    public LmsException(Throwable cause) {
        this(cause, LMSStatus.GENERAL_ERROR);
    }

    public LmsException(Throwable cause, LMSStatus status) {
        this(cause, null, new LMSStatusDef(status));
    }

    public LmsException(LMSStatus status, LocalizedMessageDef reason) {
        this(null, reason, new LMSStatusDef(status));
    }

    public LmsException(LocalizedMessageDef reason, LMSStatusDef statusDef) {
        this(null, reason, statusDef);
    }

    public LmsException(Throwable cause, LocalizedMessageDef reason, LMSStatusDef statusDef) {
        super(statusDef.getMessage(), cause);
        this.status = statusDef.getStatus();
        this.reason = reason;
    }

    public HttpStatusType getResponseStatus() {
        return status.getHttpStatus();
    }

    /**
     * The formatted reason; without one, the cause's message (null when there is no cause).
     */
    public String getErrorReason() {
        if (reason != null) {
            return reason.getMessage();
        }
        return getCause() == null ? null : getCause().getMessage();
    }
}
