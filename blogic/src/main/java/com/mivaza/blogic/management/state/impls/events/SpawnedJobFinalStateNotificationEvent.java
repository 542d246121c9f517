/*
 * Reports a spawned job's final status to its origin: the origin job id, its step id and the
 * status. The message status is passed as null, so `getMessageStatus` returns null.
 */
package com.mivaza.blogic.management.state.impls.events;

import com.mivaza.blogic.management.state.impls.StateEventBase;
import com.mivaza.dal.dao.model.management.JobStatus;

public class SpawnedJobFinalStateNotificationEvent extends StateEventBase {

    private final long originJobStepId;
    private final JobStatus jobStatus;

    public SpawnedJobFinalStateNotificationEvent(long originJobId, long originJobStepId, JobStatus jobStatus) {
        super(originJobId, null);
        this.originJobStepId = originJobStepId;
        this.jobStatus = jobStatus;
    }

    public long getOriginJobStepId() {
        return originJobStepId;
    }

    public JobStatus getJobStatus() {
        return jobStatus;
    }
}
