package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * How a web service writes its parameters into the request.
 */
public enum RequestFormat {
    /**
     * The only format; WebProcessorProvider writes every request as JSON.
     */
    JSON
}
