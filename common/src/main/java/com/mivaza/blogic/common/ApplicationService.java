/*
 * Base for Spring-aware services: the container's context is stored, then the overridable
 * applicationContextSet hook runs. getSessionInfo uses that context to reach the
 * AuthenticationHandler bean and return the calling thread's session.
 */
package com.mivaza.blogic.common;

import com.mivaza.blogic.common.auth.AuthenticationHandler;
import com.mivaza.blogic.common.auth.SessionInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public abstract class ApplicationService implements ApplicationContextAware{
    private static final Logger logger = LoggerFactory.getLogger(ApplicationService.class);
    protected ApplicationContext applicationContext;

    /**
     * Needs the context set first; yields a copy of the thread's associated session, or null when
     * none was associated.
     */
    protected SessionInfo getSessionInfo(){
        return applicationContext.getBean(AuthenticationHandler.class).getSessionInfo();
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        if( applicationContext == null ){
            logger.error("Application context is null!");
        }
        this.applicationContext = applicationContext;
        // Called after the assignment so overrides can already use the context.
        applicationContextSet();
    }

    protected void applicationContextSet(){
        logger.info("Application context was set on service - " + this.getClass().getSimpleName());
    }
}
