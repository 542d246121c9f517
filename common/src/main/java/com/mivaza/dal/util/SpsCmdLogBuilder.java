/*
 * Fluent builders for SPS command log entities: callers set the fields they have, and build()
 * passes them to the request or response entity constructor together with the current time. Fields
 * never set stay null, or 0 for the job id and the IVs. A builder keeps its values, so each
 * build() makes a new entity with a fresh timestamp. convert2ByteArray turns a protobuf ByteString
 * into the boxed Byte[] form that rawData takes.
 */
package com.mivaza.dal.util;

import com.google.protobuf.ByteString;
import com.mivaza.dal.dao.model.SpsCommandLogRequest;
import com.mivaza.dal.dao.model.SpsCommandLogRequestImpl;
import com.mivaza.dal.dao.model.SpsCommandLogResponse;
import com.mivaza.dal.dao.model.SpsCommandLogResponseImpl;

import java.util.Date;

import org.apache.commons.lang.ArrayUtils;

/**
 * Builds the raw SPS command request and response log entries; each is stamped with the time it is
 * built.
 */
public class SpsCmdLogBuilder {

    public static RequestBuilder requestBuilder() {
        return new RequestBuilder();
    }

    public static ResponseBuilder responseBuilder() {
        return new ResponseBuilder();
    }

    /**
     * Boxes each byte in order; for example the two bytes 0x01 0x02 become a Byte[] of length 2,
     * and an empty ByteString gives an empty array.
     */
    public static Byte[] convert2ByteArray(ByteString bytes) {
        return ArrayUtils.toObject(bytes.toByteArray());
    }

    public static class RequestBuilder {
        private String errorCode;
        private String errorMessage;
        private long jobId;
        private Byte[] rawData;
        private long requestIv;
        private String unitPhone;

        public RequestBuilder errorCode(String errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        public RequestBuilder errorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }

        public RequestBuilder jobId(long jobId) {
            this.jobId = jobId;
            return this;
        }

        public RequestBuilder rawData(Byte[] rawData) {
            this.rawData = rawData;
            return this;
        }

        public RequestBuilder requestIv(long requestIv) {
            this.requestIv = requestIv;
            return this;
        }

        public RequestBuilder unitPhone(String unitPhone) {
            this.unitPhone = unitPhone;
            return this;
        }

        public SpsCommandLogRequest build() {
            // The timestamp is taken here, so it is the time of build(), not when the builder was
            // created.
            return new SpsCommandLogRequestImpl(errorCode, errorMessage, jobId, unitPhone, requestIv, rawData, new Date());
        }
    }

    public static class ResponseBuilder {
        private String errorCode;
        private String errorMessage;
        private Byte[] rawData;
        private long responseIv;
        private String unitPhone;

        public ResponseBuilder errorCode(String errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        public ResponseBuilder errorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }

        public ResponseBuilder rawData(Byte[] rawData) {
            this.rawData = rawData;
            return this;
        }

        public ResponseBuilder responseIv(long responseIv) {
            this.responseIv = responseIv;
            return this;
        }

        public ResponseBuilder unitPhone(String unitPhone) {
            this.unitPhone = unitPhone;
            return this;
        }

        public SpsCommandLogResponse build() {
            // The response carries no job id; like the request, it is stamped with the time of
            // build().
            return new SpsCommandLogResponseImpl(errorCode, errorMessage, unitPhone, responseIv, rawData, new Date());
        }
    }
}
