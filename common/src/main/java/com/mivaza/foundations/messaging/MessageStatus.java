package com.mivaza.foundations.messaging;

/**
 * Status of a message on its way to a unit and back. The names DEQUEUE, ACK_RECEIVED, DRP, SUCCESS
 * and ERROR match the worker protocol's MessageStatus, which is mapped to and from this enum by name.
 */
public enum MessageStatus {
    ENQUEUE,
    DEQUEUE,
    ACK_RECEIVED,
    DRP,
    DESERIALIZED,
    SUCCESS,
    ERROR,
    FAILURE,
    ABORT
}
