/*
 * Holds one logged response to a command on top of the base id and dates: the error code and
 * message, the unit phone, and the response's raw data and iv. The self-typed builder collects the
 * values, and build() passes the builder to the private constructor, which copies each one.
 * Equality and the hash cover the three base values and all five response fields. That lets equal
 * responses collapse to one entry in a hash-based set such as the responses of a command log.
 */
package com.mivaza.api.client.model.device;

import com.google.common.base.Objects;
import com.mivaza.api.client.model.BaseDto;

public class SpsCommandResponseLogDto extends BaseDto {

    private String errorCode;

    private String errorMessage;

    private String unitPhone;

    private String responseRawData;

    private String responseIv;

    /**
     * Base values come first through super(builder), then each response field is copied once.
     * Later builder changes do not reach this instance.
     */
    private SpsCommandResponseLogDto(Builder<?> builder) {
        super(builder);
        this.errorCode = builder.errorCode;
        this.errorMessage = builder.errorMessage;
        this.unitPhone = builder.unitPhone;
        this.responseRawData = builder.responseRawData;
        this.responseIv = builder.responseIv;
    }

    /**
     * Returns a fresh builder whose setters chain in its own type.
     */
    public static Builder<?> builder() {
        return new ConcreteBuilder();
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getUnitPhone() {
        return unitPhone;
    }

    public String getResponseRawData() {
        return responseRawData;
    }

    public String getResponseIv() {
        return responseIv;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Only the exact same runtime class can be equal, so a subclass instance never equals this
        // one.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SpsCommandResponseLogDto that = (SpsCommandResponseLogDto) o;
        // Guava's Objects.equal makes two nulls equal, so fields never set on either object still
        // compare as a match.
        return Objects.equal(getId(), that.getId()) &&
                Objects.equal(getCreationDate(), that.getCreationDate()) &&
                Objects.equal(getUpdateDate(), that.getUpdateDate()) &&
                Objects.equal(getErrorCode(), that.getErrorCode()) &&
                Objects.equal(getErrorMessage(), that.getErrorMessage()) &&
                Objects.equal(getUnitPhone(), that.getUnitPhone()) &&
                Objects.equal(getResponseRawData(), that.getResponseRawData()) &&
                Objects.equal(getResponseIv(), that.getResponseIv());
    }

    @Override
    public int hashCode() {
        // Hashes exactly the eight values that equals compares. Two responses that are equal
        // therefore always land on the same hash.
        return Objects.hashCode(getId(), getCreationDate(), getUpdateDate(), getErrorCode(), getErrorMessage(),
                getUnitPhone(), getResponseRawData(), getResponseIv());
    }

    /**
     * T is the concrete builder type, and each setter stores its value and returns self(). Unset
     * fields stay null, and a second call for the same field replaces the first value.
     */
    public static abstract class Builder<T extends Builder<T>> extends BaseDto.Builder<T> {

        private String errorCode;

        private String errorMessage;

        private String unitPhone;

        private String responseRawData;

        private String responseIv;

        public T errorCode(String errorCode) {
            this.errorCode = errorCode;
            return self();
        }

        public T errorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            return self();
        }

        public T unitPhone(String unitPhone) {
            this.unitPhone = unitPhone;
            return self();
        }

        public T responseRawData(String responseRawData) {
            this.responseRawData = responseRawData;
            return self();
        }

        public T responseIv(String responseIv) {
            this.responseIv = responseIv;
            return self();
        }

        /**
         * Each call makes a new response DTO, so the builder can be reused for further entries.
         */
        public SpsCommandResponseLogDto build() {
            return new SpsCommandResponseLogDto(this);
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
