package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.content.Context;
import android.util.AttributeSet;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;
import com.brivitra.patientengagement.homepage.menu.FeatureMenuItem;

/**
 * The card of a visit in progress. Its link goes to the listener as a {@link LaunchItem}, so the page can
 * open the visit in the app.
 */
public class MyChartNowFeedCell extends FeedCell {
    /**
     * Opens the visit; the title names the screen.
     */
    public static class LaunchItem extends FeatureMenuItem {
        public LaunchItem(String title, String launchUri) {
            super(title, launchUri);
        }

        public String getTitle() {
            return getName();
        }
    }

    private String title;

    public MyChartNowFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void bindFeedItem(AbstractFeedItem feedItem) {
        super.bindFeedItem(feedItem);
        // The title is kept from the item so openDeepLink can name the screen. The item must be a
        // FeedItem.
        title = ((FeedItem) feedItem).getDisplayText();
    }

    @Override
    public void openDeepLink(Context context, IPEPerson person, String link, String orgId) {
        if (getContainerViewHolder() != null) {
            // This replaces the base behaviour: the link goes to onMenuItemSelected as a
            // LaunchItem instead of openDeepLink, and orgId is not passed on. Nothing happens
            // without a holder.
            getContainerViewHolder().getActionListener().onMenuItemSelected(context, person, new LaunchItem(title, link));
        }
    }
}
