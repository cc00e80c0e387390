/*
 * Holds one person's part of the feed as Gson reads it from the feed response. The "Items" array
 * goes through ItemsDeserializer, which reads each card as the subclass named by its "Type". The
 * trailing item is never read from JSON; code in this package sets it after parsing. getPerson
 * maps the subject's person id back to a person of the user context.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FastPassFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.MyChartNowFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.UpcomingVisitFeedItem;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * One person's part of the feed: the person's cards, the text for when there are none, and an item
 * that follows all groups (the explore-more pager, on the first subject).
 */
public class Subject {
    @SerializedName("PersonId")
    private String personIdentifier;
    @SerializedName("ZeroStateText")
    private String zeroStateInfo;
    @SerializedName("Items")
    @JsonAdapter(ItemsDeserializer.class)
    private List<FeedItem> feedItems;
    /**
     * transient keeps Gson from reading or writing it, so it stays null until setTrailingItem is
     * called.
     */
    private transient AbstractFeedItem trailingItem;

    /**
     * @return the person of the user context this subject is about, or null when the context has no such person
     */
    public IPEPerson getPerson(UserContext userContext) {
        for (IPEPerson person : userContext.getPersonList()) {
            // String.equals is case-sensitive and the first matching person wins; a subject id
            // "abc" does not match a person "ABC".
            if (person.getIdentifier().equals(personIdentifier)) {
                return person;
            }
        }
        return null;
    }

    public String getPersonIdentifier() {
        return personIdentifier;
    }

    public List<FeedItem> getFeedItems() {
        // A missing "Items" leaves the field null; the empty list is stored, so later calls return
        // the same list and additions to it persist.
        if (feedItems == null) {
            feedItems = new ArrayList<>();
        }
        return feedItems;
    }

    public String getZeroStateInfo() {
        return zeroStateInfo;
    }

    public AbstractFeedItem getTrailingItem() {
        return trailingItem;
    }

    void setTrailingItem(AbstractFeedItem trailingItem) {
        this.trailingItem = trailingItem;
    }

    /**
     * Reads each card as the kind its "Type" names.
     */
    static final class ItemsDeserializer implements JsonDeserializer<List<FeedItem>> {
        @Override
        public List<FeedItem> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            List<FeedItem> items = new ArrayList<>();
            for (JsonElement element : json.getAsJsonArray()) {
                JsonObject item = element.getAsJsonObject();
                // A card without "Type" gets the empty string, which falls through to plain
                // FeedItem.
                String type = item.has("Type") ? item.get("Type").getAsString() : "";
                // For example "FastPass" gives FastPassFeedItem; "fastpass", "Spacer" or "" give
                // FeedItem, since the match is exact.
                Class<? extends FeedItem> kind = type.equals("FastPass") ? FastPassFeedItem.class
                        : type.equals("UpcomingVisit") ? UpcomingVisitFeedItem.class
                        : type.equals("MyChartNow") ? MyChartNowFeedItem.class
                        : FeedItem.class;
                // Deserializing as the concrete class fills that subclass's own fields, such as a
                // FastPass card's OfferId, which a plain FeedItem would drop.
                items.add(context.deserialize(item, kind));
            }
            return items;
        }
    }
}
