/*
 * Holds one component's read-only data on top of the base id and dates. A self-typed builder
 * collects the values, and build() hands the builder to the private constructor, which copies each
 * field once. There are no setters, so a built instance keeps its values. Equality and the hash
 * both cover the three base values and all six component fields, so two components built from the
 * same values compare equal and hash alike.
 */
package com.mivaza.api.client.model.device;

import com.google.common.base.Objects;
import com.mivaza.api.client.model.BaseDto;

public class ComponentDto extends BaseDto {

    private String type;

    private String serialNumber;

    private String unitId;

    private String swVer;

    private String hwVer;

    private String tenantName;

    /**
     * Only build() reaches this constructor. super(builder) fills the base values first, then each
     * field is read from the builder, so reassigning a builder field afterwards does not change
     * this instance.
     */
    private ComponentDto(Builder<?> builder) {
        super(builder);
        this.type = builder.type;
        this.serialNumber = builder.serialNumber;
        this.unitId = builder.unitId;
        this.swVer = builder.swVer;
        this.hwVer = builder.hwVer;
        this.tenantName = builder.tenantName;
    }

    /**
     * Returns a fresh builder whose setters return its own concrete type, so calls chain, e.g.
     * builder().type(a).unitId(b).build().
     */
    public static Builder<?> builder() {
        return new ConcreteBuilder();
    }

    public String getType() {
        return type;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getUnitId() {
        return unitId;
    }

    public String getSwVer() {
        return swVer;
    }

    public String getHwVer() {
        return hwVer;
    }

    public String getTenantName() {
        return tenantName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The runtime classes must match exactly, so an instance of any other class, a subclass
        // included, is never equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ComponentDto that = (ComponentDto) o;
        // Guava's Objects.equal treats two nulls as equal, so a field left unset on both sides
        // still matches.
        return Objects.equal(getId(), that.getId()) &&
                Objects.equal(getCreationDate(), that.getCreationDate()) &&
                Objects.equal(getUpdateDate(), that.getUpdateDate()) &&
                Objects.equal(getType(), that.getType()) &&
                Objects.equal(getSerialNumber(), that.getSerialNumber()) &&
                Objects.equal(getUnitId(), that.getUnitId()) &&
                Objects.equal(getSwVer(), that.getSwVer()) &&
                Objects.equal(getHwVer(), that.getHwVer()) &&
                Objects.equal(getTenantName(), that.getTenantName());
    }

    @Override
    public int hashCode() {
        // Hashes the same nine values that equals compares, in a fixed order, so equal components
        // always get equal hashes.
        return Objects.hashCode(getId(), getCreationDate(), getUpdateDate(), getType(), getSerialNumber(),
                getUnitId(), getSwVer(), getHwVer(), getTenantName());
    }

    /**
     * T is the concrete builder type. Each setter stores its value and returns self(), so a chain
     * keeps that type. Calling a setter twice keeps the last value, and a field never set stays
     * null.
     */
    public static abstract class Builder<T extends Builder<T>> extends BaseDto.Builder<T> {

        private String type;

        private String serialNumber;

        private String unitId;

        private String swVer;

        private String hwVer;

        private String tenantName;

        public T type(String type) {
            this.type = type;
            return self();
        }

        public T serialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
            return self();
        }

        public T unitId(String unitId) {
            this.unitId = unitId;
            return self();
        }

        public T swVer(String swVer) {
            this.swVer = swVer;
            return self();
        }

        public T hwVer(String hwVer) {
            this.hwVer = hwVer;
            return self();
        }

        public T tenantName(String tenantName) {
            this.tenantName = tenantName;
            return self();
        }

        /**
         * Each call makes a new instance from the current values, so one builder can produce
         * several components.
         */
        public ComponentDto build() {
            return new ComponentDto(this);
        }
    }

    /**
     * Closes the type recursion by naming itself as T; builder() hands out this class.
     */
    private static class ConcreteBuilder extends Builder<ConcreteBuilder> {
        @Override
        protected ConcreteBuilder self() {
            return this;
        }
    }
}
