/*
 * Serves as the basic server card and the base of the FastPass, upcoming-visit and MyChart Now
 * cards. Gson fills its fields from the card JSON. The action buttons read getActions through the
 * ActionSource interface. The audit id, extras, topic and item id are the values an audit request
 * names.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedActionButtonsControl;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A card of the feed as the server sends it: its text, its buttons and what the audit of a button
 * press names.
 */
public class FeedItem extends AbstractFeedItem implements FeedActionButtonsControl.ActionSource {
    @SerializedName("Id")
    private String identifier;
    /**
     * An int, so a card without "TopicId" reads as 0.
     */
    @SerializedName("TopicId")
    private int topicId;
    /**
     * Protected so subclasses such as the error card can set the text themselves, not only through
     * Gson.
     */
    @SerializedName("DisplayText")
    protected String displayText;
    @SerializedName("Actions")
    private List<Action> actions;
    @SerializedName("ActionAuditId")
    private String actionAuditId;
    @SerializedName("ActionAuditExtras")
    private String actionAuditExtras;
    @SerializedName("CareEverywhere")
    private CareEverywhereInformation careEverywhereInformation;

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_cell;
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getTopicId() {
        return topicId;
    }

    public String getDisplayText() {
        return displayText;
    }

    @Override
    public List<Action> getActions() {
        // When "Actions" is absent, a fresh empty list is returned each time and never stored, so
        // anything added to it is lost.
        return actions == null ? new ArrayList<>() : actions;
    }

    public String getActionAuditId() {
        return actionAuditId;
    }

    public String getActionAuditExtras() {
        return actionAuditExtras;
    }

    public CareEverywhereInformation getCareEverywhereInformation() {
        return careEverywhereInformation;
    }
}
