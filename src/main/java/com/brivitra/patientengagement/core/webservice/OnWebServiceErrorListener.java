/*
 * Called with the failure, whose type tells why the call failed.
 */
package com.brivitra.patientengagement.core.webservice;

public interface OnWebServiceErrorListener {
    void onWebServiceError(WebServiceFailedException error);
}
