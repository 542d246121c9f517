package com.mivaza.blogic.management.state;

import com.mivaza.blogic.management.state.interfaces.StateEvent;
import com.mivaza.dal.dao.model.management.JobType;

public class Utils {

    /**
     * Gets the key used to search for executor handling the event.
     */
    public static ExecutorKey getExecutorKey(StateEvent event) {
        // The key depends only on the type of the event's target job. The event and its target job
        // must be non-null.
        return getExecutorKey(event.getTargetJob().getType());
    }

    public static ExecutorKey getExecutorKey(JobType type) {
        return new ExecutorKey(type);
    }

}
