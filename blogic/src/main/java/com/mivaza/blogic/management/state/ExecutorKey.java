package com.mivaza.blogic.management.state;

import com.mivaza.dal.dao.model.management.JobType;

/**
 * Key of the executor that handles a job type's events; keys of the same job type are equal.
 */
public class ExecutorKey {

    private final JobType jobType;

    public ExecutorKey(JobType jobType) {
        this.jobType = jobType;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ExecutorKey && ((ExecutorKey) o).jobType == jobType;
    }

    @Override
    public int hashCode() {
        return jobType == null ? 0 : jobType.hashCode();
    }
}
