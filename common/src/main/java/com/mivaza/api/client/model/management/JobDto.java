/*
 * Describes a job with its request and response text, status, user and parent ids, and the
 * sub-jobs, steps and command arguments under it. It is built with a self-typed builder layered on
 * BaseDto.Builder: builder() returns a ConcreteBuilder, each setter stores its value and returns
 * self() so chains keep the most specific builder type, and build() passes the builder to the
 * private constructor, which first hands it to the BaseDto constructor and then copies the job's
 * own fields. Sub-jobs are JobDto values themselves, so a job can hold a tree of jobs.
 */
package com.mivaza.api.client.model.management;

import com.mivaza.api.client.model.BaseDto;
import com.mivaza.api.client.model.device.command.CommandArgumentsDto;

import java.util.List;

public class JobDto extends BaseDto {

    private String name;

    private String requestId;

    private String responseCode;

    private String responseLog;

    private String status;

    private String description;

    private String userId;

    private String parentId;

    /**
     * Held by reference; its items are full JobDto objects, each with its own sub-jobs, so the
     * depth is whatever the given lists build.
     */
    private List<JobDto> subJobs;

    private List<JobStepDto> steps;

    private CommandArgumentsDto arguments;

    /**
     * Java requires super(builder) first; it lets BaseDto take its own fields from the same
     * builder before the job fields are copied.
     */
    private JobDto(Builder<?> builder) {
        super(builder);
        this.name = builder.name;
        this.requestId = builder.requestId;
        this.responseCode = builder.responseCode;
        this.responseLog = builder.responseLog;
        this.status = builder.status;
        this.description = builder.description;
        this.userId = builder.userId;
        this.parentId = builder.parentId;
        this.subJobs = builder.subJobs;
        this.steps = builder.steps;
        this.arguments = builder.arguments;
    }

    /**
     * Typed as Builder<?> so callers need not name ConcreteBuilder; each chained setter still
     * returns that builder, and build() ends the chain.
     */
    public static Builder<?> builder() {
        return new ConcreteBuilder();
    }

    public String getName() {
        return name;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getResponseLog() {
        return responseLog;
    }

    public String getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }

    public String getUserId() {
        return userId;
    }

    public String getParentId() {
        return parentId;
    }

    public List<JobDto> getSubJobs() {
        return subJobs;
    }

    public List<JobStepDto> getSteps() {
        return steps;
    }

    public CommandArgumentsDto getArguments() {
        return arguments;
    }

    /**
     * T is the concrete builder type; returning T from each setter keeps chains typed as the
     * subclass rather than this abstract class.
     */
    public static abstract class Builder<T extends Builder<T>> extends BaseDto.Builder<T> {

        private String name;

        private String requestId;

        private String responseCode;

        private String responseLog;

        private String status;

        private String description;

        private String userId;

        private String parentId;

        private List<JobDto> subJobs;

        private List<JobStepDto> steps;

        private CommandArgumentsDto arguments;

        public T name(String name) {
            this.name = name;
            return self();
        }

        public T requestId(String requestId) {
            this.requestId = requestId;
            return self();
        }

        public T responseCode(String responseCode) {
            this.responseCode = responseCode;
            return self();
        }

        public T responseLog(String responseLog) {
            this.responseLog = responseLog;
            return self();
        }

        public T status(String status) {
            this.status = status;
            return self();
        }

        public T description(String description) {
            this.description = description;
            return self();
        }

        public T userId(String userId) {
            this.userId = userId;
            return self();
        }

        public T parentId(String parentId) {
            this.parentId = parentId;
            return self();
        }

        public T subJobs(List<JobDto> subJobs) {
            this.subJobs = subJobs;
            return self();
        }

        public T steps(List<JobStepDto> steps) {
            this.steps = steps;
            return self();
        }

        public T arguments(CommandArgumentsDto arguments) {
            this.arguments = arguments;
            return self();
        }

        /**
         * Each call makes a new JobDto; the lists and arguments are shared with the builder, not
         * copied.
         */
        public JobDto build() {
            return new JobDto(this);
        }
    }

    /**
     * Closes the self-type by returning this; it is the type builder() creates.
     */
    private static class ConcreteBuilder extends Builder<ConcreteBuilder> {
        @Override
        protected ConcreteBuilder self() {
            return this;
        }
    }
}
