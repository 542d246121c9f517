/*
 * Base for event executors: each is a Runnable that keeps the package-visible context it was built
 * with, so subclasses read it directly.
 */
package com.mivaza.blogic.management.state.executors;

public abstract class EventExecutorBase implements Runnable{

    final EventExecContext ctx;

    public EventExecutorBase(EventExecContext context) {
        this.ctx = context;
    }
}
