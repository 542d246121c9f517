package com.mivaza.blogic.common;

import com.google.common.util.concurrent.Uninterruptibles;

import java.util.concurrent.CountDownLatch;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Exposes the Spring context to code that Spring does not manage. Spring sets the field once when
 * the bean is created; callers that come earlier block until then.
 */
@Component
public class ApplicationContextProvider implements ApplicationContextAware {

    private static volatile ApplicationContext ctx = null;

    private static final CountDownLatch CONTEXT_SET = new CountDownLatch(1);

    public static ApplicationContext getApplicationContext() {
        Uninterruptibles.awaitUninterruptibly(CONTEXT_SET);
        return ctx;
    }

    @Override
    public void setApplicationContext(ApplicationContext ctx) throws BeansException {
        ApplicationContextProvider.ctx = ctx;
        CONTEXT_SET.countDown();
    }
}
