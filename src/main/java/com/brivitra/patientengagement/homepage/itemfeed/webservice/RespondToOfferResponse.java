package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FastPassFeedItem;
import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to accepting or declining an appointment offer.
 */
public class RespondToOfferResponse {
    public enum ResponseStatus {
        SUCCESS,
        FAILURE,
        ERROR
    }

    /**
     * Null when the server sends no Status, or a name that matches none of the constants, so check
     * for null before switching on it.
     */
    @SerializedName("Status")
    private ResponseStatus status;
    @SerializedName("RequestType")
    private FastPassFeedItem.RequestType requestType;
    @SerializedName("Message")
    private String message;

    public ResponseStatus getStatus() {
        return status;
    }

    public FastPassFeedItem.RequestType getRequestType() {
        return requestType;
    }

    /**
     * @return the text to show the patient, or null
     */
    public String getMessage() {
        return message;
    }
}
