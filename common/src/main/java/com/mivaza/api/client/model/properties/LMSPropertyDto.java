/*
 * Carries a property's name, value and description, built through a self-typed builder that,
 * unlike the BaseDto-based DTOs, declares its own abstract self(). builder() yields the only
 * concrete builder, setters chain in any order, and build() copies the three strings into a new
 * object that has getters only.
 */
package com.mivaza.api.client.model.properties;

import com.google.common.base.MoreObjects;

/**
 * A property; also the body of a property create.
 */
public class LMSPropertyDto {

    private String name;

    private String value;

    private String description;

    private LMSPropertyDto(Builder<?> builder) {
        this.name = builder.name;
        this.value = builder.value;
        this.description = builder.description;
    }

    public static Builder<?> builder() {
        return new ConcreteBuilder();
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }

    // The value is not logged: property values include credentials (the AWS keys).
    @Override
    public String toString() {
        // Guava renders this as LMSPropertyDto{name=..., description=...}; a null description
        // prints as null since omitNullValues is not used.
        return MoreObjects.toStringHelper(this)
                .add("name", name)
                .add("description", description)
                .toString();
    }

    public static abstract class Builder<T extends Builder<T>> {

        private String name;

        private String value;

        private String description;

        /**
         * Lets the shared setters return the concrete builder type; ConcreteBuilder answers with
         * this.
         */
        protected abstract T self();

        public T name(String name) {
            this.name = name;
            return self();
        }

        public T value(String value) {
            this.value = value;
            return self();
        }

        public T description(String description) {
            this.description = description;
            return self();
        }

        public LMSPropertyDto build() {
            return new LMSPropertyDto(this);
        }
    }

    private static class ConcreteBuilder extends Builder<ConcreteBuilder> {
        @Override
        protected ConcreteBuilder self() {
            return this;
        }
    }
}
