/*
 * Base for Spring beans that register themselves with JMX under a name the subclass builds: init
 * registers the instance after injection, and cleanUp unregisters that name before destruction.
 */
package com.mivaza.blogic.management;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jmx.export.MBeanExporter;
import org.springframework.jmx.export.naming.SelfNaming;

public abstract class LmsBaseApplicationMBean implements SelfNaming {
    private static final Logger logger = LoggerFactory.getLogger(LmsBaseApplicationMBean.class);

    @Autowired
    protected MBeanExporter mBeanExporter;

    protected String name;

    public LmsBaseApplicationMBean(String name) {
        this.name = name;
    }

    /**
     * Called both at registration and at unregistration, so it must return the same name both
     * times.
     */
    public abstract ObjectName getObjectName() throws MalformedObjectNameException;

    @PostConstruct
    protected void init() {
        try {
            mBeanExporter.registerManagedResource(this, getObjectName());
        } catch (MalformedObjectNameException ex) {
            // The exception is only logged, so bean creation goes on, but the bean stays out of
            // JMX.
            logger.warn("Unable to generate ObjectName for MBean [" + name + "]", ex);
        }
    }

    @PreDestroy
    protected void cleanUp() throws Exception {
        mBeanExporter.unregisterManagedResource(getObjectName());
        logger.info("unregister MBean [" + name + "]");
    }
}
