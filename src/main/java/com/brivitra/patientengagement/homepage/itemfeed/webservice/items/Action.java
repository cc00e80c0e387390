package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.google.gson.annotations.SerializedName;

/**
 * A button of a feed card, as the server sends it.
 */
public class Action {
    /**
     * What the button does with its URI: post it to the server and drop the card, open it as a deep
     * link, reload the home page or open the person picker.
     */
    public enum ActionUriType {
        INVISIBLE_POST,
        DEEP_LINK,
        REFRESH,
        SWITCH_PERSON
    }

    @SerializedName("Id")
    private String id;
    @SerializedName("Label")
    private String label;
    @SerializedName("Uri")
    private String uri;
    @SerializedName("UriType")
    private ActionUriType uriType;

    /**
     * Needed by Gson; every field stays null until it fills them.
     */
    public Action() {
    }

    public Action(String id, String label, String uri, ActionUriType uriType) {
        this.id = id;
        this.label = label;
        this.uri = uri;
        this.uriType = uriType;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getUri() {
        return uri;
    }

    public ActionUriType getUriType() {
        // A missing or unmatched UriType reads as DEEP_LINK, so a button with no type opens its
        // URI as a deep link.
        return uriType == null ? ActionUriType.DEEP_LINK : uriType;
    }
}
