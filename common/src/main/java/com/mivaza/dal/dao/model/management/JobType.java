package com.mivaza.dal.dao.model.management;

public enum JobType {
    WHO_AM_I,
    ACTIVATION,
    DAILY_TELEMETRY,
    FOTA,
    SET_PHONE_NUMBER,
    SET_OPERATIONAL_MODE,
    FOTA_STATUS,
    FOTA_ABORT,
    FOTA_S3_UPLOAD,
    FOTA_SET_DATA_APN,
    SET_SELF_INVOKED_SMS_DESTINATION,
    FOTA_SET_URL,
    FOTA_SET_URL_CHUNK,
    SET_BATTERY_CURRENCY,
    FOTA_TRIGGER;

    public String getName() {
        return name();
    }

    /**
     * The type with that name (as getName gives it), or null for an unknown name.
     */
    public static JobType fromName(String name) {
        for (JobType type : values()) {
            if (type.getName().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
