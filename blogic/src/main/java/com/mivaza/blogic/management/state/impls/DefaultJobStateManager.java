/*
 * Routes job state events to their executors. At startup the post-construct step builds the state
 * configuration, turns it into an executors repository and gives it to the resolver; afterwards
 * each event goes to the resolver, and the executor it returns runs the event.
 */
package com.mivaza.blogic.management.state.impls;

import com.mivaza.blogic.management.state.JobStateLogger;
import com.mivaza.blogic.management.state.LmsStateException;
import com.mivaza.blogic.management.state.interfaces.ConfigurationLoader;
import com.mivaza.blogic.management.state.interfaces.ExecutorsRepoCreator;
import com.mivaza.blogic.management.state.interfaces.JobStateManager;
import com.mivaza.blogic.management.state.interfaces.StateEvent;
import com.mivaza.blogic.management.state.interfaces.StateEventResolver;
import com.mivaza.common.localization.LMSStatus;
import com.mivaza.dal.dao.LMSPropertiesRepository;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("job-state-manager")
public class DefaultJobStateManager implements JobStateManager {

    @Autowired
    private LMSPropertiesRepository propertiesRepository;

    /**
     * Injected by bean name, so the loader registered as state-manager-cfg-loader is used even if
     * other ConfigurationLoader beans exist.
     */
    @Resource(name = "state-manager-cfg-loader")
    private ConfigurationLoader cfgLoader;

    @Autowired
    private StateEventResolver eventResolver;

    @Autowired
    private ExecutorsRepoCreator executorsRepoCreator;

    /**
     * Runs once after injection. It loads the configuration and hands the resolver its executors
     * repository, which getExecutor needs before any event is handled.
     */
    @PostConstruct
    private void init() {
        JobStateLogger.info(this,"Initializing job state manager");

        try {
            // Loading, repository creation and the hand-off run in one expression, so a failure in
            // any step leaves the resolver without a repository.
            eventResolver.setExecutorsRepo(executorsRepoCreator.create(cfgLoader.getConfiguration(propertiesRepository)));
        } catch (Throwable e) {
            JobStateLogger.error(this,"Error initializing job state manager", e);
            // Any Throwable, errors included, is rewrapped as STATE_MANAGER_INITIALIZATION_ERROR,
            // so bean creation fails.
            throw new LmsStateException(e, LMSStatus.STATE_MANAGER_INITIALIZATION_ERROR);
        }
    }

    @Override
    public void handleEvent(StateEvent e) {
        // Resolution failures propagate to the caller as LmsStateException, and no executor runs.
        eventResolver.getExecutor(e).execute(e);
    }

}
