package com.mivaza.common.localization;

/**
 * A status together with the arguments of its text.
 */
public class LMSStatusDef {

    private final LMSStatus status;
    private final Object[] args;

    public LMSStatusDef(LMSStatus status, Object... args) {
        this.status = status;
        this.args = args;
    }

    public LMSStatus getStatus() {
        return status;
    }

    public String getMessage() {
        return MessageFormatter.formatMessage(status, args);
    }
}
