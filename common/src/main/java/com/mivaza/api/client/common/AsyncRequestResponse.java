/*
 * Holds a job id, request id and response code, read only through getters and set either by the
 * constructor or by a fluent builder whose setters return the builder's own type.
 */
package com.mivaza.api.client.common;

/**
 * Answer to an asynchronous request: the job id and request id to track it by, and a response code.
 */
public class AsyncRequestResponse {

    /**
     * SUCCESS is the only code defined here; the code field itself is a plain string.
     */
    public enum ResponseCode {
        SUCCESS
    }

    private String jobId;

    private String requestId;

    private String code;

    public AsyncRequestResponse(String jobId, String requestId, String code) {
        this.jobId = jobId;
        this.requestId = requestId;
        this.code = code;
    }

    public static Builder<?> builder() {
        return new ConcreteBuilder();
    }

    public String getJobId() {
        return jobId;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getCode() {
        return code;
    }

    /**
     * Self-typed so a subclass builder's setters keep returning the subclass for chaining.
     */
    public static abstract class Builder<T extends Builder<T>> {

        private String jobId;

        private String requestId;

        private String code;

        protected abstract T self();

        public T jobId(String jobId) {
            this.jobId = jobId;
            return self();
        }

        public T requestId(String requestId) {
            this.requestId = requestId;
            return self();
        }

        public T code(String code) {
            this.code = code;
            return self();
        }

        /**
         * Fields never set stay null in the result.
         */
        public AsyncRequestResponse build() {
            return new AsyncRequestResponse(jobId, requestId, code);
        }
    }

    /**
     * The builder handed out by builder().
     */
    private static class ConcreteBuilder extends Builder<ConcreteBuilder> {
        @Override
        protected ConcreteBuilder self() {
            return this;
        }
    }
}
