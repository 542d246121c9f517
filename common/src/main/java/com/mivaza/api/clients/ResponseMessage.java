/*
 * Built through a nested Builder that fills one ResponseMessage object created together with the
 * builder.
 */
package com.mivaza.api.clients;

/**
 * Body of an error response: the status code, the message of the status and the reason.
 */
public class ResponseMessage {

    /**
     * Only set through the Builder, which as a nested class may write these private fields.
     */
    private String code;
    private String message;
    private String reason;

    public static Builder builder() {
        return new Builder();
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getReason() {
        return reason;
    }

    public static class Builder {

        /**
         * One instance per builder: build() returns this same object every time, so setters called
         * after build() change messages already handed out.
         */
        private final ResponseMessage responseMessage = new ResponseMessage();

        public Builder code(String code) {
            responseMessage.code = code;
            return this;
        }

        public Builder message(String message) {
            responseMessage.message = message;
            return this;
        }

        public Builder reason(String reason) {
            responseMessage.reason = reason;
            return this;
        }

        public ResponseMessage build() {
            return responseMessage;
        }
    }
}
