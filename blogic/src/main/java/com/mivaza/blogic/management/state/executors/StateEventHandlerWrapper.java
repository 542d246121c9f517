/*
 * Wraps one state event handler with its own thread pool, retry policy and configuration built
 * from a handler definition. The constructor fills defaults for non-positive definition values,
 * pushes a `HandlerConfiguration` into the handler and creates the pool. Afterwards, `execute`
 * wraps each incoming event in a fresh executor bean and queues it on that pool. Finalize tasks
 * come straight from the wrapped handler.
 */
package com.mivaza.blogic.management.state.executors;

import com.mivaza.blogic.management.common.LmsThreadPoolExecutor;
import com.mivaza.blogic.management.state.config.HandlerConfiguration;
import com.mivaza.blogic.management.state.config.StateManagerConfiguration;
import com.mivaza.blogic.management.state.impls.events.AbortStateEvent;
import com.mivaza.blogic.management.state.impls.events.InternalStateEvent;
import com.mivaza.blogic.management.state.impls.tasks.FinalizeTaskResult;
import com.mivaza.blogic.management.state.interfaces.JobRetryPolicy;
import com.mivaza.blogic.management.state.interfaces.StateEvent;
import com.mivaza.blogic.management.state.interfaces.StateEventHandler;
import com.mivaza.dal.dao.model.management.Job;

import java.util.concurrent.Callable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("handler-wrapper")
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class StateEventHandlerWrapper {

    /**
     * Passed to every wrapper's pool as its work queue size, whatever the handler definition says.
     */
    private static final int executorWorkQueueSize = 10000;

    private final int corePoolSize;
    private final int maxPoolSize;


    private final LmsThreadPoolExecutor lmsThreadPoolExecutor;
    private final JobRetryPolicy retryPolicyImpl;

    private final StateEventHandler handler;
    private final HandlerConfiguration handlerConfiguration;

    /**
     * Field injection sets this only after the constructor has run, so only `execute` may use it,
     * never the constructor.
     */
    @Autowired
    private ApplicationContext appContext;
    private final String name;


    public StateEventHandlerWrapper(StateEventHandler handler, JobRetryPolicy retryPolicyImpl,
                                    StateManagerConfiguration.StateEventHandlerDefinition definition) {

        this.retryPolicyImpl = retryPolicyImpl;


        this.handler = handler;

        // Non-positive settings fall back to defaults: core 1, max 10, timeout 10 seconds. For
        // example, core 0 and max 4 give a pool of 1 to 4 threads. The abort timeout is passed on
        // unchanged.
        corePoolSize = definition.getExecutorCorePoolSize() > 0 ? definition.getExecutorCorePoolSize() : 1;
        maxPoolSize = definition.getExecutorMaxPoolSize() > 0 ? definition.getExecutorMaxPoolSize() : 10;

        int jobTimeOutSeconds = definition.getTimeout() > 0 ? definition.getTimeout() : 10;
        this.handlerConfiguration = new HandlerConfiguration(jobTimeOutSeconds, definition.getCustomCfg(),
                definition.getAbortTimeout());


        // The handler receives its configuration here, before any event can reach it, so its state
        // methods can read timeouts and custom values.
        handler.setConfiguration(this.handlerConfiguration);
        name = definition.getName() + "_executor";

        
        // The pool is named "<definition name>_executor" and its threads "<definition
        // name>_Thread", which ties log output back to the handler definition.
        this.lmsThreadPoolExecutor = LmsThreadPoolExecutor.newCachedThreadPool(
                name,
                corePoolSize,
                maxPoolSize,
                executorWorkQueueSize,
                definition.getName() + "_Thread");

    }

    public String getName(){
    	return name;
    }

    public void execute(StateEvent e) {

        // Each event gets its own context with the shared retry policy and handler, and that
        // context is passed as the constructor argument of the prototype executor bean.
        EventExecContext context = new EventExecContext(retryPolicyImpl, handler, e);
        Runnable eventExecTask;

        // Abort events are tested first and internal events next; every other event type goes to
        // the default executor.
        if (e instanceof AbortStateEvent){

            eventExecTask = (Runnable) appContext.getBean("abort-executor", context);

        } else if (e instanceof InternalStateEvent){

            eventExecTask = (Runnable) appContext.getBean("internal-executor", context);

        } else {

            eventExecTask = (Runnable) appContext.getBean("default-executor", context);

        }

        // The executor runs on this handler's pool, so `execute` returns before the event has been
        // handled.
        this.lmsThreadPoolExecutor.execute(eventExecTask);

    }

    public Callable<FinalizeTaskResult> getFinalizeTask (Job job) {

        return this.handler.getFinalizeTask(job);

    }


}
