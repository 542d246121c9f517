/*
 * Builds the state manager configuration once from all properties returned by the repository and
 * caches it for later calls. getConfiguration turns the property list into an LmsConfiguration map
 * and reads the comma-separated handler names. For each name it looks up keys made by putting the
 * name in place of '$' in the state.handler.$.* patterns and feeds the values to a
 * StateEventHandlerDefinition builder. Job type and implementation class are required for each
 * handler, the default job timeout is read when a handler sets no timeout of its own, and pool
 * sizes, retry policy, custom config and abort timeout are optional.
 */
package com.mivaza.blogic.management.state.impls;

import com.mivaza.blogic.management.state.JobStateLogger;
import com.mivaza.blogic.management.state.LmsStateException;
import com.mivaza.blogic.management.state.config.StateManagerConfiguration;
import com.mivaza.blogic.management.state.config.StateManagerConfiguration.StateEventHandlerDefinition;
import com.mivaza.blogic.management.state.interfaces.ConfigurationLoader;
import com.mivaza.common.localization.LMSStatus;
import com.mivaza.common.localization.LMSStatusDef;
import com.mivaza.dal.dao.LMSPropertiesRepository;
import com.mivaza.dal.dao.model.common.LMSProperty;
import com.mivaza.dal.dao.model.management.JobType;
import com.mivaza.foundations.LmsConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class DBConfigurationLoader implements ConfigurationLoader {

    private static final String STATE_PROPS_PREFIX = "state";
    private static final String DEFAULT_JOB_TIMEOUT = "state.default.job.timeout";

    private static final String HANDLER_NAMES_PROP_NAME = "state.handler.names";
    /**
     * The $ in each pattern is replaced with a handler name, so handler "foo" reads
     * state.handler.foo.job.type.
     */
    private static final String HANDLER_JOB_TYPE_PROP_NAME_PATTERN = "state.handler.$.job.type";
    private static final String HANDLER_JOB_TIMEOUT_PROP_NAME_PATTERN = "state.handler.$.job.timeout";
    private static final String HANDLER_CUSTOM_CFG_PREFIX = "state.handler.$.cfg";
    private static final String HANDLER_CLASS_NAME_PROP_NAME_PATTERN = "state.handler.$.impl";
    private static final String HANDLER_CORE_POOL_SIZE_PROP_NAME_PATTERN = "state.handler.$.executor.corePoolSize";
    private static final String HANDLER_MAX_POOL_SIZE_PROP_NAME_PATTERN = "state.handler.$.executor.maxPoolSize";

    private static final String HANDLER_RETRY_POLICY_NAME_PATTERN = "state.handler.$.retry.policy";
    private static final String HANDLER_RETRY_POLICY_CFG_PATTERN = "state.handler.$.retry.cfg";
    private static final String HANDLER_ABORT_TIMEOUT_PROP_PATTERN = "state.handler.$.abort.timeout";

    /**
     * Cached result, guarded by cfgSetLock; it stays null until a load completes without throwing.
     */
    private StateManagerConfiguration configuration = null;
    private final Object cfgSetLock = new Object();

    @Override
    public StateManagerConfiguration getConfiguration(LMSPropertiesRepository propertiesRepository) {
        // The lock means concurrent first calls load only once. Later calls reuse the cached
        // object, so property changes made after the first load are not picked up.
        synchronized (cfgSetLock) {
            if (configuration == null) {
                JobStateLogger.info(this, "loading job state management properties");
                // Every property is loaded, and state keys are picked out later by exact-name
                // lookups.
                List<LMSProperty> stateProps = new ArrayList<>(propertiesRepository.getAll());
                if (stateProps == null || stateProps.isEmpty()) {
                    throw new LmsStateException(new LMSStatusDef(LMSStatus.STATE_PROPERTIES_ERROR, "State properties were not found"));
                }
                JobStateLogger.info(this, "Loaded state management properties:");
                for (LMSProperty prop : stateProps) {
                    JobStateLogger.debug(this, prop.toString());
                }

                LmsConfiguration lmsConfiguration = propertyListToLmsConfiguration(stateProps);
                Set<StateEventHandlerDefinition> definitions = parseDefinitions(lmsConfiguration);
                configuration = new StateManagerConfiguration();
                configuration.setHandlersDefinitions(definitions);
            }
        }
        JobStateLogger.debug(this, "Parsed state management configuration:" + configuration);
        return configuration;
    }

    private Set<StateEventHandlerDefinition> parseDefinitions(LmsConfiguration cfg) {
        String handlerNamesValue = cfg.getValue(HANDLER_NAMES_PROP_NAME);
        if (handlerNamesValue == null) {
            throw new LmsStateException(new LMSStatusDef(LMSStatus.STATE_PROPERTIES_ERROR, HANDLER_NAMES_PROP_NAME + " property not found"));
        }

        JobStateLogger.info(this, "creating configured handler definitions. handler names:" + handlerNamesValue);

        // The set removes duplicates, so a handler listed twice gets one definition.
        Set<String> handlerNames = tokenizeHandlerNames(handlerNamesValue);
        Set<StateEventHandlerDefinition> definitions = new HashSet<>();
        for (String handlerName : handlerNames) {
            // One failing handler aborts the whole load and leaves configuration null, so the next
            // call tries again from scratch.
            definitions.add(parseDefinition(handlerName, cfg));
        }

        return definitions;
    }

    private StateEventHandlerDefinition parseDefinition(String handlerName, LmsConfiguration cfg) {
        JobStateLogger.info(this, "creating definition for handler '" + handlerName + "'");
        StateEventHandlerDefinition.Builder builder = new StateEventHandlerDefinition.Builder();
        builder.setName(handlerName);

        JobType type = JobType.fromName(getValue(cfg, HANDLER_JOB_TYPE_PROP_NAME_PATTERN, handlerName));
        // A null job type rejects the handler, whether the key is missing or the name did not
        // resolve.
        if (type == null) {
            throw new LmsStateException(new LMSStatusDef(LMSStatus.STATE_PROPERTIES_ERROR, "Job type could not be resolved for handler:" + handlerName));
        }
        builder.setJobType(type);

        String implName = getValue(cfg, HANDLER_CLASS_NAME_PROP_NAME_PATTERN, handlerName);
        if (implName == null) {
            throw new LmsStateException(new LMSStatusDef(LMSStatus.STATE_PROPERTIES_ERROR, "class could not be resolved for handler:" + handlerName));
        }
        builder.setImplName(implName);

        String corePoolSize = getValue(cfg, HANDLER_CORE_POOL_SIZE_PROP_NAME_PATTERN, handlerName);
        if (corePoolSize != null) {
            // Pool sizes are parsed as ints, and a non-numeric value throws NumberFormatException.
            builder.setExecutorCorePoolSize(Integer.parseInt(corePoolSize));
        }

        String maxPoolSize = getValue(cfg, HANDLER_MAX_POOL_SIZE_PROP_NAME_PATTERN, handlerName);
        if (maxPoolSize != null) {
            builder.setExecutorMaxPoolSize(Integer.parseInt(maxPoolSize));
        }

        String retryPolicyName = getValue(cfg, HANDLER_RETRY_POLICY_NAME_PATTERN, handlerName);
        if (retryPolicyName != null) {
            builder.setRetryPolicyName(retryPolicyName);
            // Retry config is attached only when a policy name is set, and it is the subset of
            // keys under state.handler.<name>.retry.cfg.
            LmsConfiguration retryPolicyCfg = cfg.getConfigurationSubSet(HANDLER_RETRY_POLICY_CFG_PATTERN.replace("$", handlerName));
            builder.setRetryPolicyCfg(retryPolicyCfg);
        }

        String jobTimeOut = getValue(cfg, HANDLER_JOB_TIMEOUT_PROP_NAME_PATTERN, handlerName);
        /* Resolve job timeout*/
        if (jobTimeOut == null) {
            // With no handler-specific timeout, the global default is fetched as a required value.
            jobTimeOut = cfg.getRequiredValue(DEFAULT_JOB_TIMEOUT);
        } else if (jobTimeOut.equals("-1")) {
            // -1 means practically unlimited: Integer.MAX_VALUE / 1000 = 2147483 seconds, so the
            // value times 1000 (2147483000) still fits in an int.
            int val = Integer.MAX_VALUE / 1000;
            JobStateLogger.info(this, "Setting job timeout to (seconds):" + val);
            jobTimeOut = String.valueOf(val);
        }
        builder.setTimeout(Integer.parseInt(jobTimeOut));

        LmsConfiguration customCfg = cfg.getConfigurationSubSet(HANDLER_CUSTOM_CFG_PREFIX.replace("$", handlerName));
        // Custom config is set only when some key exists under state.handler.<name>.cfg.
        if (customCfg.hasProperties()) {
            builder.setHandlerCustomCfg(customCfg);
        }

        // Abort timeout is optional and is parsed as an int when present.
        String abortTimeoutCfg = cfg.getValue(HANDLER_ABORT_TIMEOUT_PROP_PATTERN.replace("$", handlerName));
        if (abortTimeoutCfg != null) {
            builder.setAbortTimeout(Integer.parseInt(abortTimeoutCfg));
        }
        StateEventHandlerDefinition definition = builder.build();
        JobStateLogger.info(this, "handler definition:\n" + definition.toString());

        return definition;
    }

    private String getValue(LmsConfiguration cfg, String propNamePattern, String handlerName) {
        return cfg.getValue(propNamePattern.replace("$", handlerName));
    }

    private Set<String> tokenizeHandlerNames(String handlerNamesVal) {

        // StringTokenizer skips empty tokens between commas, and each token is trimmed, so "a,
        // b,,c" yields {a, b, c}.
        StringTokenizer st = new StringTokenizer(handlerNamesVal.trim(), ",");
        Set<String> names = new HashSet<>();
        while (st.hasMoreTokens()) {
            names.add(st.nextToken().trim());
        }

        return names;
    }

    private LmsConfiguration propertyListToLmsConfiguration(List<LMSProperty> properties) {
        return new LmsConfiguration(fromLmsPropertyListToMap(properties));
    }

    private Map<String, String> fromLmsPropertyListToMap(List<LMSProperty> properties) {
        Map<String, String> propertiesMap = new HashMap<>();
        for (LMSProperty property : properties) {
            // If a name occurs twice in the list, the later value wins.
            propertiesMap.put(property.getName(), property.getValue());
        }
        return propertiesMap;
    }

}
