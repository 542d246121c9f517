/*
 * Holds one unit's data on top of the base id and dates. It includes serial number, owner phone,
 * asset id, phone number, tenant, operational mode, an activation start and end, and the set of
 * components. The self-typed builder gathers the values, and build() copies them through the
 * private constructor, so an instance has no setters. Components in the set use ComponentDto's
 * field-based equality, so in a hash-based set two components with equal values count once.
 */
package com.mivaza.api.client.model.device;

import com.mivaza.api.client.model.BaseDto;

import java.util.Date;
import java.util.Set;

public class UnitDto extends BaseDto {

    private String serialNumber;

    private String ownerPhone;

    private String assetId;

    private String phoneNumber;

    private String tenantName;

    private String operationalMode;

    private Date activationStart;

    private Date activationEnd;

    private Set<ComponentDto> components;

    /**
     * Base values are set through super(builder) before the unit fields are copied. Only build()
     * calls this constructor.
     */
    private UnitDto(Builder<?> builder) {
        super(builder);
        this.serialNumber = builder.serialNumber;
        this.ownerPhone = builder.ownerPhone;
        this.assetId = builder.assetId;
        this.phoneNumber = builder.phoneNumber;
        this.tenantName = builder.tenantName;
        this.operationalMode = builder.operationalMode;
        this.activationStart = builder.activationStart;
        this.activationEnd = builder.activationEnd;
        // The set is stored by reference, not copied, so whoever built it can still change what
        // getComponents returns.
        this.components = builder.components;
    }

    /**
     * Returns a fresh builder whose setters chain in its own type.
     */
    public static Builder<?> builder() {
        return new ConcreteBuilder();
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getOwnerPhone() {
        return ownerPhone;
    }

    public String getAssetId() {
        return assetId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getTenantName() {
        return tenantName;
    }

    public String getOperationalMode() {
        return operationalMode;
    }

    public Date getActivationStart() {
        return activationStart;
    }

    public Date getActivationEnd() {
        return activationEnd;
    }

    public Set<ComponentDto> getComponents() {
        return components;
    }

    /**
     * T is the concrete builder, and each setter stores its value and returns self(). Unset fields
     * stay null, and a repeated call keeps only the last value.
     */
    public static abstract class Builder<T extends Builder<T>> extends BaseDto.Builder<T> {

        private String serialNumber;

        private String ownerPhone;

        private String assetId;

        private String phoneNumber;

        private String tenantName;

        private String operationalMode;

        private Date activationStart;

        private Date activationEnd;

        private Set<ComponentDto> components;

        public T serialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
            return self();
        }

        public T ownerPhone(String ownerPhone) {
            this.ownerPhone = ownerPhone;
            return self();
        }

        public T assetId(String assetId) {
            this.assetId = assetId;
            return self();
        }

        public T phoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return self();
        }

        public T tenantName(String tenantName) {
            this.tenantName = tenantName;
            return self();
        }

        public T operationalMode(String operationalMode) {
            this.operationalMode = operationalMode;
            return self();
        }

        public T activationStart(Date activationStart) {
            this.activationStart = activationStart;
            return self();
        }

        public T activationEnd(Date activationEnd) {
            this.activationEnd = activationEnd;
            return self();
        }

        /**
         * The one setter here with a set prefix, though it chains the same way. A null set is
         * kept, so getComponents then returns null.
         */
        public T setComponents(Set<ComponentDto> components) {
            this.components = components;
            return self();
        }

        /**
         * Each call creates a new unit DTO from the builder's current values.
         */
        public UnitDto build() {
            return new UnitDto(this);
        }
    }

    /**
     * Closes the type recursion by naming itself as T; builder() returns this class.
     */
    private static class ConcreteBuilder extends Builder<ConcreteBuilder> {
        @Override
        protected ConcreteBuilder self() {
            return this;
        }
    }
}
