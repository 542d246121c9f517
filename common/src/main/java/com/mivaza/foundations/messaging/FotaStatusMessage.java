package com.mivaza.foundations.messaging;

/**
 * FOTA status message (error code) reported by a unit next to its FOTA status. A negative message
 * reports a failure.
 */
public enum FotaStatusMessage {
    NONE(0, "No message", false),
    UPGRADE_DONE(1, "Upgrade done", false),
    ABORT_COMMAND(2, "Aborted by command", true),
    DOWNLOAD_FAILED(3, "Image download failed", true),
    VERIFICATION_FAILED(4, "Image verification failed", true),
    UPGRADE_FAILED(5, "Upgrade failed", true);

    private final short code;
    private final String description;
    private final boolean negative;

    FotaStatusMessage(int code, String description, boolean negative) {
        this.code = (short) code;
        this.description = description;
        this.negative = negative;
    }

    /**
     * Resolves a message by its code; null for an unknown code.
     */
    public static FotaStatusMessage fromCode(short code) {
        for (FotaStatusMessage message : values()) {
            if (message.code == code) {
                return message;
            }
        }
        return null;
    }

    public String getDescription() {
        return description;
    }

    public boolean isNegative() {
        return negative;
    }
}
