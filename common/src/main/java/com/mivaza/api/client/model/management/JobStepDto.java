/*
 * Describes one step of a job, with its name, description, status and the id of a job it spawned,
 * built by the same self-typed builder pattern as JobDto on top of BaseDto.Builder.
 */
package com.mivaza.api.client.model.management;

import com.mivaza.api.client.model.BaseDto;

public class JobStepDto extends BaseDto {

    private String name;

    private String description;

    private String status;

    /**
     * Boxed Long: null when spawnedJobId was never set, and unboxing such a value throws
     * NullPointerException.
     */
    private Long spawnedJobId;

    /**
     * Hands the builder to BaseDto first, then copies the step's four fields.
     */
    private JobStepDto(Builder<?> builder) {
        super(builder);
        this.name = builder.name;
        this.description = builder.description;
        this.status = builder.status;
        this.spawnedJobId = builder.spawnedJobId;
    }

    public static Builder<?> builder() {
        return new ConcreteBuilder();
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getStatus() {
        return status;
    }

    public Long getSpawnedJobId() {
        return spawnedJobId;
    }

    public static abstract class Builder<T extends Builder<T>> extends BaseDto.Builder<T> {

        private String name;

        private String description;

        private String status;

        private Long spawnedJobId;

        public T name(String name) {
            this.name = name;
            return self();
        }

        public T description(String description) {
            this.description = description;
            return self();
        }

        public T status(String status) {
            this.status = status;
            return self();
        }

        public T spawnedJobId(Long spawnedJobId) {
            this.spawnedJobId = spawnedJobId;
            return self();
        }

        /**
         * Each call builds a new step from the builder's current values.
         */
        public JobStepDto build() {
            return new JobStepDto(this);
        }
    }

    private static class ConcreteBuilder extends Builder<ConcreteBuilder> {
        @Override
        protected ConcreteBuilder self() {
            return this;
        }
    }
}
