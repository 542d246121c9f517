/*
 * Wraps raw bytes as an LmsMessage with an id and a destination. The array is kept by reference,
 * so later changes by the caller show up in getBytes.
 */
package com.mivaza.messaging.sps.protocol.messages.response;

import com.mivaza.foundations.messaging.LmsMessage;

/**
 * A message that carries plain bytes.
 */
public class SpsBytesMessage implements LmsMessage {

    private final String id;
    private final String destination;
    private final byte[] bytes;

    public SpsBytesMessage(String id, String destination, byte[] bytes) {
        this.id = id;
        this.destination = destination;
        this.bytes = bytes;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDestination() {
        return destination;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
