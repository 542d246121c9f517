package com.mivaza.foundations.messaging;

/**
 * FOTA process status reported by a unit, by its numeric code. IDLE means the unit is not (or no
 * longer) in an upgrade process.
 */
public enum FotaStatus {
    IDLE(0, "Idle"),
    WAITING_FOR_DOWNLOAD(1, "Waiting for download window"),
    DOWNLOADING(2, "Downloading image"),
    WAITING_FOR_UPGRADE(3, "Waiting for upgrade window"),
    UPGRADING(4, "Upgrading");

    private final int code;
    private final String displayMessage;

    FotaStatus(int code, String displayMessage) {
        this.code = code;
        this.displayMessage = displayMessage;
    }

    /**
     * Resolves a status by its code; null for an unknown code.
     */
    public static FotaStatus fromCode(int code) {
        for (FotaStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return null;
    }

    public String getDisplayMessage() {
        return displayMessage;
    }
}
