package com.brivitra.patientengagement.core.webservice;

/**
 * Why a web service call failed.
 */
public enum WebServiceExceptionType {
    /** The server could not be reached or the connection broke. */
    WebClientConnectionError,
    /** The server answered with an error status. */
    WebServerError,
    /** The answer could not be read, or anything else. */
    WebUnknownError,
    /** The device has no network connection. */
    NoNetworkConnectionError
}
