/*
 * Carries one logged command request on top of the base id and dates. It holds the error code and
 * message, the job id and unit phone, the request's iv and raw data, and the set of responses
 * logged for it. The self-typed builder gathers the values, and build() copies them into the
 * private constructor, so an instance has no setters. Equality of the response entries comes from
 * SpsCommandResponseLogDto's field-based equals, so in a hash-based set two responses with the
 * same values count once.
 */
package com.mivaza.api.client.model.device;

import com.mivaza.api.client.model.BaseDto;

import java.util.Set;

public class SpsCommandLogDto extends BaseDto {

    private String errorCode;

    private String errorMessage;

    private String jobId;

    private String unitPhone;

    private String requestIv;

    private String requestRawData;

    private Set<SpsCommandResponseLogDto> responses;

    /**
     * super(builder) sets the base values before the log fields are copied from the builder. Only
     * build() calls this constructor.
     */
    private SpsCommandLogDto(Builder<?> builder) {
        super(builder);
        this.errorCode = builder.errorCode;
        this.errorMessage = builder.errorMessage;
        this.jobId = builder.jobId;
        this.unitPhone = builder.unitPhone;
        this.requestIv = builder.requestIv;
        this.requestRawData = builder.requestRawData;
        // The set is stored by reference, not copied. The builder, the caller and this DTO share
        // it, so later changes to that set show through getResponses.
        this.responses = builder.responses;
    }

    /**
     * Returns a fresh builder. Its setters return the builder's own type, so a whole log entry can
     * be built in one chain.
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

    public String getJobId() {
        return jobId;
    }

    public String getUnitPhone() {
        return unitPhone;
    }

    public String getRequestIv() {
        return requestIv;
    }

    public String getRequestRawData() {
        return requestRawData;
    }

    public Set<SpsCommandResponseLogDto> getResponses() {
        return responses;
    }

    /**
     * T is the concrete builder, and each setter returns self() so a chain keeps that type. A
     * field never set stays null, and a repeated call keeps the last value.
     */
    public static abstract class Builder<T extends Builder<T>> extends BaseDto.Builder<T> {

        private String errorCode;

        private String errorMessage;

        private String jobId;

        private String unitPhone;

        private String requestIv;

        private String requestRawData;

        private Set<SpsCommandResponseLogDto> responses;

        public T errorCode(String errorCode) {
            this.errorCode = errorCode;
            return self();
        }

        public T errorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            return self();
        }

        public T jobId(String jobId) {
            this.jobId = jobId;
            return self();
        }

        public T unitPhone(String unitPhone) {
            this.unitPhone = unitPhone;
            return self();
        }

        public T requestIv(String requestIv) {
            this.requestIv = requestIv;
            return self();
        }

        public T requestRawData(String requestRawData) {
            this.requestRawData = requestRawData;
            return self();
        }

        /**
         * A null set is kept as given, so getResponses then returns null rather than an empty set.
         */
        public T responses(Set<SpsCommandResponseLogDto> responses) {
            this.responses = responses;
            return self();
        }

        /**
         * Each call creates a new DTO from the builder's current values.
         */
        public SpsCommandLogDto build() {
            return new SpsCommandLogDto(this);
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
