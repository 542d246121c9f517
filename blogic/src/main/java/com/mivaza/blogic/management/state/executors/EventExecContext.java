/*
 * Bundles everything one event execution needs: the handler, the event, the handler's retry policy
 * and a task dispatcher. The first three are fixed at construction. The dispatcher starts as null
 * and is set later by DefaultEventExecutor before its post handlers read it.
 */
package com.mivaza.blogic.management.state.executors;

import com.mivaza.blogic.management.state.interfaces.JobRetryPolicy;
import com.mivaza.blogic.management.state.interfaces.StateEvent;
import com.mivaza.blogic.management.state.interfaces.StateEventHandler;
import com.mivaza.blogic.management.state.interfaces.StateTaskDispatcher;

public class EventExecContext {

    /**
     * handler retry policy
     */
    private final JobRetryPolicy retryPolicyImpl;

    /**
     * event handler
     */
    private final StateEventHandler handler;

    /**
     * event itself
     */
    private final StateEvent event;

    /**
     * task dispatcher
     */
    private StateTaskDispatcher taskDispatcher;


    public EventExecContext(JobRetryPolicy retryPolicyImpl, StateEventHandler handler, StateEvent event) {
        this.retryPolicyImpl = retryPolicyImpl;
        this.handler = handler;
        this.event = event;
    }

    public JobRetryPolicy retryPolicyImpl() {
        return retryPolicyImpl;
    }

    public StateEventHandler handler() {
        return handler;
    }

    public StateEvent event() {
        return event;
    }

    /**
     * Returns null until setTaskDispatcher has been called.
     */
    public StateTaskDispatcher taskDispatcher() {
        return taskDispatcher;
    }

    public void setTaskDispatcher(StateTaskDispatcher taskDispatcher) {
        this.taskDispatcher = taskDispatcher;
    }
}
