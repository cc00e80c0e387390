/*
 * Carries a WebServiceExceptionType beside the message and optional cause, so listeners can branch
 * on why a call failed without parsing the message.
 */
package com.brivitra.patientengagement.core.webservice;

import androidx.annotation.Nullable;

/**
 * A failed web service call.
 */
public class WebServiceFailedException extends Exception {
    private final WebServiceExceptionType exceptionType;

    public WebServiceFailedException(WebServiceExceptionType exceptionType, String message) {
        this(exceptionType, message, null);
    }

    public WebServiceFailedException(WebServiceExceptionType exceptionType, String message, @Nullable Throwable cause) {
        super(message, cause);
        this.exceptionType = exceptionType;
    }

    public WebServiceExceptionType getExceptionType() {
        return exceptionType;
    }

    /**
     * @return this exception, for callers that rethrow it
     */
    public Exception getException() {
        // The same object is returned, so getException() == this and its type stays readable after
        // a rethrow.
        return this;
    }
}
