package com.mivaza.foundations.messaging;

/**
 * A message the LMS publishes or receives: an id (request id / security token) and a destination.
 */
public interface LmsMessage {

    String getId();

    String getDestination();
}
