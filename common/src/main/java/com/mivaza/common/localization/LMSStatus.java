package com.mivaza.common.localization;

/**
 * Error statuses of the LMS, each with the HTTP status it is answered with. The text of each one
 * is in lms-messages.properties under "LMSStatus.NAME".
 */
public enum LMSStatus {
    GENERAL_ERROR(HttpStatusType.INTERNAL_SERVER_ERROR),
    VALIDATION_ERROR(HttpStatusType.BAD_REQUEST),
    MISSING_PARAMETER(HttpStatusType.BAD_REQUEST),
    INVALID_PARAMETER(HttpStatusType.BAD_REQUEST),
    INVALID_COMPONENT_TYPE(HttpStatusType.BAD_REQUEST),
    UNEXPECTED_COMPONENT_TYPE(HttpStatusType.BAD_REQUEST),
    SAME_VALUE(HttpStatusType.BAD_REQUEST),
    FORBIDDEN(HttpStatusType.FORBIDDEN),
    NOT_SAME_TENANT(HttpStatusType.FORBIDDEN),
    OBJECT_NOT_FOUND(HttpStatusType.NOT_FOUND),
    JOB_NOT_FOUND(HttpStatusType.NOT_FOUND),
    ALREADY_BUNDLED(HttpStatusType.CONFLICT),
    ALREADY_COMPOSED(HttpStatusType.CONFLICT),
    UNIT_NOT_BUNDLED(HttpStatusType.CONFLICT),
    DELETE_BUNDLED_COMPONENT(HttpStatusType.CONFLICT),
    DELETE_BUNDLED_UNIT(HttpStatusType.CONFLICT),
    JOB_DELETE_NOT_ALLOWED(HttpStatusType.CONFLICT),
    JOB_COMMAND_NOT_SUPPORTED(HttpStatusType.CONFLICT),
    JOB_EXECUTION_ERROR(HttpStatusType.INTERNAL_SERVER_ERROR),
    JOB_TIMEOUT_ERROR(HttpStatusType.INTERNAL_SERVER_ERROR),
    JOB_CANNOT_BE_RESOLVED(HttpStatusType.INTERNAL_SERVER_ERROR),
    JOB_EVENT_EXECUTOR_NOT_FOUND(HttpStatusType.INTERNAL_SERVER_ERROR),
    STATE_MANAGER_INITIALIZATION_ERROR(HttpStatusType.INTERNAL_SERVER_ERROR),
    STATE_PROPERTIES_ERROR(HttpStatusType.INTERNAL_SERVER_ERROR);

    private final HttpStatusType httpStatus;

    LMSStatus(HttpStatusType httpStatus) {
        this.httpStatus = httpStatus;
    }

    public HttpStatusType getHttpStatus() {
        return httpStatus;
    }
}
