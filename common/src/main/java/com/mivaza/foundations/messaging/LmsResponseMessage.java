package com.mivaza.foundations.messaging;

import com.google.common.base.MoreObjects;

import java.util.Collections;
import java.util.Map;

/**
 * A status or data response from a unit: id is the request's security token, destination the unit's phone.
 */
public class LmsResponseMessage implements LmsMessage {

    private final String id;
    private final String destination;
    private final MessageStatus status;
    private final String message;
    private final Map<String, String> payloadTuples;

    /**
     * A response without payload has an empty tuple map, so SUCCESS handlers can read it.
     */
    public LmsResponseMessage(String id, String destination, MessageStatus status, String message) {
        this(id, destination, status, message, Collections.<String, String>emptyMap());
    }

    public LmsResponseMessage(String id, String destination, MessageStatus status, String message,
                              Map<String, String> payloadTuples) {
        this.id = id;
        this.destination = destination;
        this.status = status;
        this.message = message;
        this.payloadTuples = payloadTuples;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDestination() {
        return destination;
    }

    public MessageStatus getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, String> getPayloadTuples() {
        return payloadTuples;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("id", id).add("destination", destination).add("status", status)
                .add("message", message).add("payloadTuples", payloadTuples).toString();
    }
}
