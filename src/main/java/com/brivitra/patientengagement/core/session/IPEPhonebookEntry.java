package com.brivitra.patientengagement.core.session;

/**
 * An organization's entry in the phonebook: where its server is.
 */
public interface IPEPhonebookEntry {
    /**
     * @return the base URL of the organization's web services, ending with "/"
     */
    String getUrl();

    /**
     * The name of the website, as opposed to getUrl, which is the service address.
     */
    String getWebsiteName();

    /**
     * @return the organization's id in the phonebook
     */
    String getOrgId();
}
