package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

/**
 * One row of the home feed. Every kind has a public no-argument constructor: the feed adapter makes
 * one to learn the kind's cell layout.
 */
public abstract class AbstractFeedItem {
    /**
     * @return the layout of the item's cell, whose root is a BaseFeedCell; 0 when the item has no cell
     */
    public abstract int getViewHolderLayoutId();

    /**
     * @return true when the item belongs to a person's group and shows the group's side bar
     */
    public boolean shouldShowSideBar() {
        // The default for cards in a person's group; rows outside any group override this to
        // return false.
        return true;
    }
}
