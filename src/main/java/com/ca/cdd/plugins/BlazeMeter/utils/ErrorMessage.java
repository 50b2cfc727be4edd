/*
 * Binds the service's error answer with Jackson. Both levels ignore unknown fields, so extra keys
 * in an answer do not break parsing.
 */
package com.ca.cdd.plugins.BlazeMeter.utils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The body of an error answer: {"error":{"code":..,"message":".."}, ...}. Other fields are
 * ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorMessage {
    private Error error;

    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Error {
        /**
         * The code is a boxed Integer, so a missing code stays null rather than becoming 0.
         */
        private Integer code;
        private String message;

        public Integer getCode() {
            return code;
        }

        public void setCode(Integer code) {
            this.code = code;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
