package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * How a web service reads the response body.
 */
public enum ResponseFormat {
    /**
     * The only format; WebProcessorProvider reads every response as JSON.
     */
    JSON
}
