/*
 * Holds the fields shared by state events: the job id, the request id, the target job and a fixed
 * message status. Each constructor sets at most one identifier, and `setTargetJob` later
 * overwrites both ids from the job. The medium id, token, destination and message accessors return
 * null here for subclasses to override. `toString` reads them through those getters so subclass
 * values appear in the text.
 */
package com.mivaza.blogic.management.state.impls;

import com.google.common.base.MoreObjects;
import com.mivaza.blogic.management.state.interfaces.StateEvent;
import com.mivaza.common.localization.LMSStatus;
import com.mivaza.dal.dao.model.management.Job;
import com.mivaza.foundations.messaging.MessageStatus;

public abstract class StateEventBase implements StateEvent {

    /**
     * Boxed, so it stays null for events built from a status or a request id alone.
     */
    private Long jobId;
    private String jobRequestId;
    private Job targetJob;
    private final MessageStatus messageStatus;

    protected StateEventBase(MessageStatus messageStatus) {
        this.messageStatus = messageStatus;
    }

    protected StateEventBase(long jobId, MessageStatus messageStatus) {
        this.jobId = jobId;
        this.messageStatus = messageStatus;
    }

    protected StateEventBase(String jobRequestId, MessageStatus messageStatus) {
        this.jobRequestId = jobRequestId;
        this.messageStatus = messageStatus;
    }

    @Override
    public Long getJobId() {
        return jobId;
    }

    @Override
    public String getJobRequestId() {
        return jobRequestId;
    }

    protected void setJobRequestId(String jobRequestId) {
        this.jobRequestId = jobRequestId;
    }

    @Override
    public Job getTargetJob() {
        return targetJob;
    }

    @Override
    public void setTargetJob(Job job) {
        this.targetJob = job;
        // The job must be non-null, and its ids replace any set earlier, so the target job wins
        // over constructor values.
        jobId = job.getId();
        jobRequestId = job.getRequestId();
    }

    @Override
    public MessageStatus getMessageStatus() {
        return messageStatus;
    }

    @Override
    public String getMediumMessageId() {
        return null;
    }

    @Override
    public String getSecurityToken() {
        return null;
    }

    @Override
    public String getDestinationId() {
        return null;
    }

    @Override
    public LMSStatus getMessage() {
        return null;
    }

    @Override
    public String toString() {
        // A null message prints as empty text, and the short job summary is added only once a
        // target job is set.
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this).
                add("Event details",
                "\nTarget Job id - " + jobId +
                        "\nTarget job request id - " + jobRequestId +
                        "\nStatus - " + messageStatus +
                        "\nMessage - " + (getMessage() != null ? getMessage().toString() : "") +
                        "\nMedium message id - " + getMediumMessageId() +
                        "\nSecurity token - " + getSecurityToken() +
                        "\nDestination id - " + getDestinationId());
        if (targetJob != null) {
            helper.add("\nTarget Job", targetJob.toShortString());
        }
        return helper.toString();
    }
}
