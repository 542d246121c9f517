/*
 * Holds a handler's settings, fixed at construction: a job execution timeout in seconds, a custom
 * configuration and an abort timeout in seconds.
 */
package com.mivaza.blogic.management.state.config;

import com.mivaza.foundations.LmsConfiguration;

public class HandlerConfiguration {

    private final int jobExecutionTimeOutSeconds;
    private final LmsConfiguration customConfiguration;
    private final int abortTimeoutSeconds;

    public HandlerConfiguration(int jobExecutionTimeOutSeconds, LmsConfiguration customConfiguration, int abortTimeoutSeconds) {
        this.jobExecutionTimeOutSeconds = jobExecutionTimeOutSeconds;
        this.customConfiguration = customConfiguration;
        this.abortTimeoutSeconds = abortTimeoutSeconds;
    }

    public int getJobExecutionTimeOutSeconds() {
        return jobExecutionTimeOutSeconds;
    }

    public LmsConfiguration getCustomConfiguration() {
        return customConfiguration;
    }

    /**
     * The value is in seconds, as the field name says; this getter name drops the unit.
     */
    public int getAbortTimeout() {
        return abortTimeoutSeconds;
    }
}
