package com.brivitra.patientengagement.core.webservice.annotation;

/**
 * Forms of the session token a request may carry.
 */
public enum TokenType {
    MyChartLegacyTicket,
    /**
     * WebService sends only this form, as a Bearer Authorization header.
     */
    OAuth2
}
