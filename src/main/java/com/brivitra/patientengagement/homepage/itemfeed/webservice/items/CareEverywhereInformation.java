/*
 * Tells the feed card which outside organization or payer it came from, as Gson reads it.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.google.gson.annotations.SerializedName;

/**
 * The outside organization (or payer) a feed card comes from.
 */
public class CareEverywhereInformation {
    @SerializedName("OrganizationId")
    public String _organizationId;
    @SerializedName("OrganizationName")
    private String organizationName;
    @SerializedName("PayerName")
    private String payerName;
    /**
     * Gson leaves this false when the JSON omits it, so payer details are hidden unless the server
     * asks for them.
     */
    @SerializedName("ShowPayerInfo")
    private boolean showPayerInfo;

    public String getOrganizationName() {
        return organizationName;
    }

    public String getPayerName() {
        return payerName;
    }

    public boolean shouldShowPayerInfo() {
        return showPayerInfo;
    }
}
