/*
 * Collects handler definitions, each describing one state event handler: its name, job type,
 * implementation name, executor pool sizes, retry policy name and settings, timeouts and custom
 * settings. Definitions are made with the nested Builder or copied with clone, because most
 * definition setters are private. Only timeout, custom settings and abort timeout can be changed
 * from outside afterwards. Definitions are told apart only by name, so a set of them holds at most
 * one definition per name.
 */
package com.mivaza.blogic.management.state.config;

import com.google.common.base.MoreObjects;
import com.mivaza.dal.dao.model.management.JobType;
import com.mivaza.foundations.LmsConfiguration;

import java.util.HashSet;
import java.util.Set;

public class StateManagerConfiguration {

    /**
     * Stays null until a constructor argument, the setter or the first addHandlerDefinition call
     * supplies a set, so the getter can return null. The setter and constructor keep the caller's
     * set object itself, so later adds change that same set.
     */
    private Set<StateEventHandlerDefinition> handlersDefinitions;

    public StateManagerConfiguration() {
    }

    public StateManagerConfiguration(Set<StateEventHandlerDefinition> handlersDefinitions) {
        this.handlersDefinitions = handlersDefinitions;
    }

    public Set<StateEventHandlerDefinition> getHandlersDefinitions() {
        return handlersDefinitions;
    }

    public void setHandlersDefinitions(Set<StateEventHandlerDefinition> handlersDefinitions) {
        this.handlersDefinitions = handlersDefinitions;
    }

    /**
     * Creates a HashSet on first use. Because equality is by name, adding a second definition
     * named "x" leaves the first "x" in place and drops the new one, since HashSet.add does not
     * replace an equal element.
     */
    public void addHandlerDefinition(StateEventHandlerDefinition definition){
        if (handlersDefinitions == null){
            handlersDefinitions = new HashSet<>();
        }

        handlersDefinitions.add(definition);
    }

    /**
     * Settings for one handler. The private setters stay reachable from Builder and clone because
     * nested classes share access within the top-level class.
     */
    public static class StateEventHandlerDefinition{

        private String name;
        private JobType jobType;
        private String implName;
        private int executorCorePoolSize;
        private int executorMaxPoolSize;
        private String retryPolicyName;
        private int timeout;
        private LmsConfiguration retryPolicyCfg;
        private LmsConfiguration customCfg;
        private int abortTimeout;

        public String getName() {
            return name;
        }

        private void setName(String name) {
            this.name = name;
        }

        public JobType getJobType() {
            return jobType;
        }

        private void setJobType(JobType jobType) {
            this.jobType = jobType;
        }

        public String getImplName() {
            return implName;
        }

        private void setImplName(String className) {
            this.implName = className;
        }

        public int getExecutorCorePoolSize() {
            return executorCorePoolSize;
        }

        private void setExecutorCorePoolSize(int executorCorePoolSize) {
            this.executorCorePoolSize = executorCorePoolSize;
        }

        public int getExecutorMaxPoolSize() {
            return executorMaxPoolSize;
        }

        private void setExecutorMaxPoolSize(int executorMaxPoolSize) {
            this.executorMaxPoolSize = executorMaxPoolSize;
        }

        public String getRetryPolicyName() {
            return retryPolicyName;
        }

        private void setRetryPolicyName(String retryPolicyName) {
            this.retryPolicyName = retryPolicyName;
        }

        public LmsConfiguration getRetryPolicyCfg() {
            return retryPolicyCfg;
        }

        private void setRetryPolicyCfg(LmsConfiguration retryPolicyCfg) {
            this.retryPolicyCfg = retryPolicyCfg;
        }

        public int getTimeout() {
            return timeout;
        }

        public void setTimeout(int timeout) {
            this.timeout = timeout;
        }

        public LmsConfiguration getCustomCfg() {
            return customCfg;
        }

        public void setCustomCfg(LmsConfiguration customCfg) {
            this.customCfg = customCfg;
        }

        public int getAbortTimeout() {
            return abortTimeout;
        }

        public void setAbortTimeout(int abortTimeout) {
            this.abortTimeout = abortTimeout;
        }

        /**
         * Only name is compared: two definitions with the same name but different pool sizes are
         * equal. The getClass check also keeps an instance of a subclass from equaling one of this
         * class.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            StateEventHandlerDefinition that = (StateEventHandlerDefinition) o;

            return name != null ? name.equals(that.name) : that.name == null;
        }

        @Override
        public int hashCode() {
            // Uses only name, to stay consistent with equals; a null name hashes to 0.
            return name != null ? name.hashCode() : 0;
        }

        @Override
        public String toString() {
            // Writes one "label:value" line per field, each ending in a newline, so the text spans
            // ten lines.
            StringBuffer sb = new StringBuffer();
            sb.append("name:"+name +"\n");
            sb.append("job type:"+jobType+"\n");
            sb.append("handler class:"+implName+"\n");
            sb.append("core executor pool size:"+executorCorePoolSize+"\n");
            sb.append("max executor pool size:"+executorMaxPoolSize+"\n");
            sb.append("retry policy:"+retryPolicyName+"\n");
            sb.append("retry policy cfg:"+retryPolicyCfg+"\n");
            sb.append("timeout:"+timeout+"\n");
            sb.append("abort timeout:"+abortTimeout+"\n");
            sb.append("custom cfg:"+customCfg+"\n");

            return sb.toString();
        }

        @Override
        public StateEventHandlerDefinition clone(){
            StateEventHandlerDefinition newDef = new  StateEventHandlerDefinition();

            newDef.setName(name);
            newDef.setImplName(implName);
            newDef.setJobType(jobType);
            newDef.setExecutorCorePoolSize(executorCorePoolSize);
            newDef.setExecutorMaxPoolSize(executorMaxPoolSize);
            newDef.setRetryPolicyName(retryPolicyName);
            newDef.setTimeout(timeout);
            newDef.setAbortTimeout(abortTimeout);
            newDef.setRetryPolicyCfg(retryPolicyCfg.clone());
            newDef.setCustomCfg(customCfg.clone());

            return newDef;
        }

        /**
         * Unset fields build as null or 0, so a definition built without timeouts has timeout and
         * abort timeout 0.
         */
        public static class Builder{

            private String name = null;
            private JobType jobType = null;
            private String implName = null;
            private int executorCorePoolSize = 0;
            private int executorMaxPoolSize = 0;
            private String retryPolicyName;
            private int timeout;
            private LmsConfiguration retryPolicyCfg;
            private LmsConfiguration handlerCustomCfg;
            private int abortTimeout;

            public Builder setName(String name){
                this.name = name;
                return this;
            }

            public Builder setJobType(JobType jobType) {
                this.jobType = jobType;
                return this;
            }

            public Builder setImplName(String implName) {
                this.implName = implName;
                return this;
            }

            /**
             * This setter and the ones below return nothing, so only setName, setJobType and
             * setImplName can be chained; the rest need separate statements.
             */
            public void setExecutorCorePoolSize(int executorCorePoolSize) {
                this.executorCorePoolSize = executorCorePoolSize;
            }

            public void setExecutorMaxPoolSize(int executorMaxPoolSize) {
                this.executorMaxPoolSize = executorMaxPoolSize;
            }

            public void setRetryPolicyName(String retryPolicyName) {
                this.retryPolicyName = retryPolicyName;
            }

            public void setRetryPolicyCfg(LmsConfiguration retryPolicyCfg) {
                this.retryPolicyCfg = retryPolicyCfg;
            }

            public void setTimeout(int timeout) {
                this.timeout = timeout;
            }

            public void setHandlerCustomCfg(LmsConfiguration handlerCustomCfg) {
                this.handlerCustomCfg = handlerCustomCfg;
            }

            public void setAbortTimeout(int abortTimeout) {
                this.abortTimeout = abortTimeout;
            }

            /**
             * Each call makes a new definition and passes the configuration references on as they
             * are, without cloning. handlerCustomCfg becomes the definition's customCfg.
             */
            public StateEventHandlerDefinition build(){
                StateEventHandlerDefinition def = new StateEventHandlerDefinition();

                def.setName(name);
                def.setImplName(implName);
                def.setJobType(jobType);
                def.setExecutorCorePoolSize(executorCorePoolSize);
                def.setExecutorMaxPoolSize(executorMaxPoolSize);
                def.setRetryPolicyName(retryPolicyName);
                def.setRetryPolicyCfg(retryPolicyCfg);
                def.setTimeout(timeout);
                def.setAbortTimeout(abortTimeout);
                def.setCustomCfg(handlerCustomCfg);

                return def;
            }

            @Override
            public String toString() {
                // The entry "ild" holds a definition made by calling build, so every toString call
                // creates a new definition object.
                return MoreObjects.toStringHelper(this)
                        .add("name", name)
                        .add("jobType", jobType)
                        .add("implName", implName)
                        .add("executorCorePoolSize", executorCorePoolSize)
                        .add("executorMaxPoolSize", executorMaxPoolSize)
                        .add("retryPolicyName", retryPolicyName)
                        .add("timeout", timeout)
                        .add("retryPolicyCfg", retryPolicyCfg)
                        .add("handlerCustomCfg", handlerCustomCfg)
                        .add("abortTimeout", abortTimeout)
                        .add("ild", build())
                        .toString();
            }
        }
    }
}
