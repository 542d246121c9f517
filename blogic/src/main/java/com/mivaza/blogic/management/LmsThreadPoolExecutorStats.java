/*
 * Publishes read-only JMX attributes for one LmsThreadPoolExecutor, with each getter forwarding to
 * that executor. The base class registers each instance under a name built from its constructor
 * argument.
 */
package com.mivaza.blogic.management;

import com.mivaza.blogic.management.common.LmsThreadPoolExecutor;

import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.stereotype.Component;

/**
 * Prototype scope yields a separate instance for each executor and name passed to the constructor,
 * and each instance is registered as its own MBean.
 */
@Component
@ManagedResource
@Scope("prototype")
public class LmsThreadPoolExecutorStats extends LmsBaseApplicationMBean {
    private static final Logger logger = LoggerFactory.getLogger(LmsThreadPoolExecutorStats.class);

    protected LmsThreadPoolExecutor lmsThreadPoolExecutor;

    /**
     * Both arguments are stored as given; a null executor is only caught when an attribute guarded
     * by verifyNotNull is read.
     */
    public LmsThreadPoolExecutorStats(LmsThreadPoolExecutor lmsThreadPoolExecutor, String name) {
        super(name);

        this.lmsThreadPoolExecutor = lmsThreadPoolExecutor;
    }

    @ManagedAttribute
    public int getActiveCount() throws MBeanException {
        verifyNotNull();
        return lmsThreadPoolExecutor.getActiveCount();
    }

    @ManagedAttribute
    public long getCompletedTaskCount() throws MBeanException {
        verifyNotNull();
        return lmsThreadPoolExecutor.getCompletedTaskCount();
    }

    @ManagedAttribute
    public int getLargestPoolSize() throws MBeanException {
        verifyNotNull();
        return lmsThreadPoolExecutor.getLargestPoolSize();
    }

    @ManagedAttribute
    public int getPoolSize() {
        return lmsThreadPoolExecutor.getPoolSize();
    }

    @ManagedAttribute
    public long getTaskCount() throws MBeanException {
        verifyNotNull();
        return lmsThreadPoolExecutor.getTaskCount();
    }

    @ManagedAttribute
    public long getQueuedTaskCount() throws MBeanException {
        verifyNotNull();
        // The queue length is worked out rather than read: total tasks minus completed minus
        // active. For example, 10 tasks, 6 completed and 3 active give 1. Each term is a separate
        // read of the executor.
        return getTaskCount() - getCompletedTaskCount() - getActiveCount();
    }

    /**
     * Wraps the missing executor in an MBeanException, so a JMX client gets a managed-bean error
     * with a message instead of a bare NullPointerException.
     */
    private void verifyNotNull() throws MBeanException {
        if (lmsThreadPoolExecutor == null) {
            throw new MBeanException(new NullPointerException(), "ThreadPoolExecutor is not available");
        }
    }

    /**
     * The domain is this class's package and the only key is name. For example, "pool-a" gives
     * "com.mivaza.blogic.management:name=pool-a". Names must be unique, because instances with the
     * same name map to the same ObjectName.
     */
    @Override
    public ObjectName getObjectName() throws MalformedObjectNameException {
        return new ObjectName(this.getClass().getPackage().getName(), "name", name);
    }
}
