/*
 * Holds one state record with its own id and creation and update dates, since it does not extend
 * the base DTO. It also carries a time difference, a serial number, an encryption mode, a FOTA
 * status with message, and an iv. The nested self-typed builder declares self() itself, and its
 * set-prefixed methods gather the values. build() then copies them into the private constructor,
 * so a built instance has no setters.
 */
package com.mivaza.api.client.model.device;

import java.util.Date;

public class SpsStateDto {

    private String id;

    private Date creationDate;

    private Date updateDate;

    /**
     * An int, so an unset value reads as 0 and cannot be told apart from a given 0.
     */
    private int timeDiff;

    private String serialNumber;

    private String encryptionMode;

    private String fotaStatus;

    /**
     * An int as well, so it defaults to 0 when the builder never sets it.
     */
    private int iv;

    private String fotaStatusMsg;

    /**
     * Copies all nine values from the builder once. Reassigning builder fields afterwards leaves
     * this instance unchanged.
     */
    private SpsStateDto(Builder<?> builder) {
        this.id = builder.id;
        this.creationDate = builder.creationDate;
        this.updateDate = builder.updateDate;
        this.timeDiff = builder.timeDiff;
        this.serialNumber = builder.serialNumber;
        this.encryptionMode = builder.encryptionMode;
        this.fotaStatus = builder.fotaStatus;
        this.iv = builder.iv;
        this.fotaStatusMsg = builder.fotaStatusMsg;
    }

    /**
     * Returns a fresh builder whose set-prefixed methods chain in its own type.
     */
    public static Builder<?> builder() {
        return new ConcreteBuilder();
    }

    public String getId() {
        return id;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public int getTimeDiff() {
        return timeDiff;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getEncryptionMode() {
        return encryptionMode;
    }

    public String getFotaStatus() {
        return fotaStatus;
    }

    public int getIv() {
        return iv;
    }

    public String getFotaStatusMsg() {
        return fotaStatusMsg;
    }

    /**
     * This builder stands alone, with no base builder, so it keeps the id and dates itself.
     * Setters store the value and return self(); reference fields start null and int fields start
     * 0.
     */
    public static abstract class Builder<T extends Builder<T>> {

        private String id;

        private Date creationDate;

        private Date updateDate;

        private int timeDiff;

        private String serialNumber;

        private String encryptionMode;

        private String fotaStatus;

        private int iv;

        private String fotaStatusMsg;

        /**
         * Each concrete builder returns itself here, which lets every setter return the concrete
         * type T.
         */
        protected abstract T self();

        public T setId(String id) {
            this.id = id;
            return self();
        }

        public T setCreationDate(Date creationDate) {
            this.creationDate = creationDate;
            return self();
        }

        public T setUpdateDate(Date updateDate) {
            this.updateDate = updateDate;
            return self();
        }

        public T setTimeDiff(int timeDiff) {
            this.timeDiff = timeDiff;
            return self();
        }

        public T setSerialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
            return self();
        }

        public T setEncryptionMode(String encryptionMode) {
            this.encryptionMode = encryptionMode;
            return self();
        }

        public T setFotaStatus(String fotaStatus) {
            this.fotaStatus = fotaStatus;
            return self();
        }

        public T setIv(int iv) {
            this.iv = iv;
            return self();
        }

        public T setFotaStatusMsg(String fotaStatusMsg) {
            this.fotaStatusMsg = fotaStatusMsg;
            return self();
        }

        /**
         * Each call makes a new state DTO from the current values, so one builder can yield
         * several.
         */
        public SpsStateDto build() {
            return new SpsStateDto(this);
        }
    }

    /**
     * Supplies self() by naming itself as T; builder() returns this class.
     */
    private static class ConcreteBuilder extends Builder<ConcreteBuilder> {
        @Override
        protected ConcreteBuilder self() {
            return this;
        }
    }
}
