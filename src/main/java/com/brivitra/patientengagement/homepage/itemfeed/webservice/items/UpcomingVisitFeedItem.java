/*
 * Adds the visit's CSN to a FeedItem and keeps FeedItem's cell layout and buttons.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.google.gson.annotations.SerializedName;

/**
 * A card of an upcoming appointment.
 */
public class UpcomingVisitFeedItem extends FeedItem {
    @SerializedName("Csn")
    private String csn;

    public String getCsn() {
        return csn;
    }
}
