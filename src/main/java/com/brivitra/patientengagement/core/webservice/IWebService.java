package com.brivitra.patientengagement.core.webservice;

/**
 * A prepared web service call, started by {@link #run()}.
 */
public interface IWebService<T> {
    /**
     * Returns the call, so setters can be chained before run().
     */
    IWebService<T> setOnCompleteListener(OnWebServiceCompleteListener<T> listener);

    IWebService<T> setOnErrorListener(OnWebServiceErrorListener listener);

    /**
     * @param timeoutMillis how long the whole call may take before it fails
     */
    void setTimeout(int timeoutMillis);

    /**
     * @param find when true, the session's SAML token, if there is one, is sent with the call
     */
    void setFindSamlTokenIfExists(boolean find);

    /**
     * WebService reads the URL, parameters, headers, user and token option when this is called.
     */
    void run();
}
