package com.brivitra.patientengagement.homepage;

import android.content.Context;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedActionButtonsControl;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.Action;
import com.brivitra.patientengagement.homepage.menu.FeatureMenuItem;

/**
 * Told what the user picks in the feed: a link to open, a menu entry, or a card button.
 */
public interface FeedActionListener {
    /**
     * @param orgId the outside organization the link belongs to, or null
     */
    void openDeepLink(Context context, IPEPerson person, String link, String orgId);

    /**
     * Implementers must handle this and openDeepLink; forwardPrompt and logActionUsage below do
     * nothing unless overridden.
     */
    void onMenuItemSelected(Context context, IPEPerson person, FeatureMenuItem menuItem);

    /**
     * Passes on a prompt (a message with a call to action) that a card asks to show.
     */
    default void forwardPrompt(Context context, IPEPerson person, String message, String callToAction) {
    }

    /**
     * Told of a card button press before its action runs.
     */
    default void logActionUsage(FeedActionButtonsControl.ActionSource source, Action action) {
    }
}
