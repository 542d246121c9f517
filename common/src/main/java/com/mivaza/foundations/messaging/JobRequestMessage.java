package com.mivaza.foundations.messaging;

import com.google.common.base.MoreObjects;

/**
 * Asks the state manager to run the job with this request id; it has no destination.
 */
public class JobRequestMessage implements LmsMessage {

    private final String jobRequestId;

    public JobRequestMessage(String jobRequestId) {
        this.jobRequestId = jobRequestId;
    }

    @Override
    public String getId() {
        return jobRequestId;
    }

    @Override
    public String getDestination() {
        return null;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("jobRequestId", jobRequestId).toString();
    }
}
