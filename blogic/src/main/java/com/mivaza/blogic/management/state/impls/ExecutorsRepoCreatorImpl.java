/*
 * Builds an `ExecutorsRepository` from the loaded state-manager configuration, with one entry per
 * handler definition keyed by `Utils.getExecutorKey` of its job type. For each definition it
 * fetches the handler bean by implementation name and, if named, a retry-policy bean. It then asks
 * the context for a "handler-wrapper" bean built from the handler, the policy and the definition.
 * `setApplicationContext` must run before `create`, as every lookup goes through the stored
 * context.
 */
package com.mivaza.blogic.management.state.impls;

import com.mivaza.blogic.management.state.ExecutorsRepository;
import com.mivaza.blogic.management.state.JobStateLogger;
import com.mivaza.blogic.management.state.Utils;
import com.mivaza.blogic.management.state.config.StateManagerConfiguration;
import com.mivaza.blogic.management.state.executors.StateEventHandlerWrapper;
import com.mivaza.blogic.management.state.interfaces.ExecutorsRepoCreator;
import com.mivaza.blogic.management.state.interfaces.JobRetryPolicy;
import com.mivaza.blogic.management.state.interfaces.StateEventHandler;

import java.util.Set;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class ExecutorsRepoCreatorImpl implements ExecutorsRepoCreator, ApplicationContextAware {

    /**
     * The retry-policy bean name is the definition's policy name plus this suffix, e.g. policy
     * "linear" resolves the bean "linear-retry-policy".
     */
    private static final String RETRY_POLICY_NAME_POSTFIX = "-retry-policy";

    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public ExecutorsRepository create(StateManagerConfiguration config) {
        JobStateLogger.info(this, "creating job handlers executors based on loaded configuration");
        ExecutorsRepository executorsRepository = new ExecutorsRepository();
        Set<StateManagerConfiguration.StateEventHandlerDefinition> definitions = config.getHandlersDefinitions();
        // Definitions are visited in the iteration order of the returned `Set`.
        for(StateManagerConfiguration.StateEventHandlerDefinition definition : definitions) {
            StateEventHandlerWrapper handlerWrapper = createHandlerWrapper(definition);
            JobStateLogger.info(this, "created executor '" + handlerWrapper.getName() + "'");
            executorsRepository.put(Utils.getExecutorKey(definition.getJobType()), handlerWrapper);
        }
        return executorsRepository;
    }

    private StateEventHandlerWrapper createHandlerWrapper(StateManagerConfiguration.StateEventHandlerDefinition definition) {
        StateEventHandler handler = loadStateEventHandler(definition);
        // Without a policy name, null is passed to the wrapper as its retry policy.
        JobRetryPolicy retryPolicyImpl = null;
        if(definition.getRetryPolicyName() != null) {
            retryPolicyImpl = (JobRetryPolicy) applicationContext.getBean(definition.getRetryPolicyName() +
                                                                          RETRY_POLICY_NAME_POSTFIX);
            retryPolicyImpl.setConfiguration(definition.getRetryPolicyCfg());
        }
        // Spring applies explicit `getBean` arguments only when it creates a new instance, so each
        // definition gets its own wrapper only if that bean is not a singleton.
        return (StateEventHandlerWrapper) applicationContext.getBean("handler-wrapper",
                new Object[] {handler, retryPolicyImpl, definition});
    }

    private StateEventHandler loadStateEventHandler(StateManagerConfiguration.StateEventHandlerDefinition definition) {
        String implName = definition.getImplName();
        StateEventHandler handler = (StateEventHandler) applicationContext.getBean(implName);
        // The handler's name comes from the definition, not from the bean name used to look it up.
        handler.setName(definition.getName());
        return handler;
    }

}
