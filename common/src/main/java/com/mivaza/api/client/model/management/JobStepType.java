package com.mivaza.api.client.model.management;

/**
 * Job steps. A step is stored under its name and found again by it, so the names must stay as they are.
 */
public enum JobStepType {

    JOB_CREATED("Job created"),
    MESSAGE_ENQUEUED("Message enqueued"),
    MESSAGE_IN_PROCESSING("Message in processing"),
    SPS_CMD_QUEUED_AT_MNO("SPS command queued at MNO"),
    SPS_CMD_RESPONSE_ACK("SPS command response acknowledged"),
    SPS_CMD_RAW_RESPONSE_RECIEVED("SPS command raw response received"),
    SPS_CMD_DATA_RESPONSE_RECEIVED_SUCCESFULLY("SPS command data response received successfully"),
    SPAWNED_JOB("Spawned job"),
    FINALIZATION("Finalization");

    private final String name;

    JobStepType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
