package com.brivitra.patientengagement.homepage.header;

import com.brivitra.patientengagement.core.session.IPEPerson;

/**
 * What the home page header tells the page: its size, the person picker and the fun fact.
 */
public interface HeaderListener {
    /** @param topBarHeight the height of the header's top bar */
    void onHeaderHeightChanged(int topBarHeight);

    void onHeaderLayoutChanged();

    /** The feed has scrolled over all of the header's expanded part. */
    void onHeaderCollapsed();

    /** @return false to keep the person picker closed */
    boolean onPersonPickerOpening();

    /** @param animated true when the picker closed with its animation */
    void onPersonPickerClosed(boolean animated);

    void onPersonSelected(IPEPerson person);

    /** The header is about to animate over the feed, which stops laying out meanwhile. */
    void prepareFeedForAnimation();

    /**
     * Pairs with prepareFeedForAnimation once the header's animation has ended.
     */
    void resumeFeedLayout();

    void onFunFactRequested();

    /**
     * Asked on each tap on the organization's name, before a fun fact is requested.
     */
    boolean shouldShowFunFacts();

    /**
     * Called when the top bar is tapped.
     */
    void scrollFeedToTop();
}
