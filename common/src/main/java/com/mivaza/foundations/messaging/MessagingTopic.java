package com.mivaza.foundations.messaging;

/**
 * The Kafka topics of the LMS; the topic name of each comes from the messaging configuration.
 * The LMS submits on JOB_REQ, SPS_CMD_REQ and MESSAGE_QUEUE_SANITY; the others are consumed and
 * named here so that the configuration can give their names.
 */
public enum MessagingTopic {
    JOB_REQ,
    SPS_CMD_REQ,
    SPS_CMD_RES,
    SPS_CMD_RAW_REQ,
    SPS_CMD_RAW_RES,
    ACTIVATION_TOP_UP,
    MESSAGE_QUEUE_SANITY
}
