package com.mivaza.dal.dao.model.management;

public enum JobStatus {
    PREPARING,
    IN_PROGRESS,
    SUCCESS,
    ERROR,
    FAILED,
    ABORTING,
    ABORTED,
    SUB_OPTIMAL;

    /**
     * A final status ends the job; ERROR is not final, the job may still be retried.
     */
    public boolean isFinal() {
        return this == SUCCESS || this == FAILED || this == ABORTED || this == SUB_OPTIMAL;
    }

    /**
     * The status with that name, in any letter case; an unknown name throws IllegalArgumentException.
     */
    public static JobStatus fromString(String status) {
        return valueOf(status.trim().toUpperCase());
    }
}
