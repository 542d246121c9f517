package com.mivaza.messaging.client;

/**
 * Version of the SPS command format.
 */
public enum CommandVersion {
    DEFAULT
}
