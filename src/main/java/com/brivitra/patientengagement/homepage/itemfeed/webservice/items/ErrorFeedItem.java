package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.homepage.R;

/**
 * A card telling that part of the feed could not be loaded.
 */
public class ErrorFeedItem extends FeedItem {
    /** Why the card shows; the message says it to the user. */
    public enum ErrorType {
        featureFailure
    }

    /**
     * The feed adapter makes one of these to learn the layout; the card text stays null.
     */
    public ErrorFeedItem() {
    }

    public ErrorFeedItem(ErrorType errorType, String message) {
        this.displayText = message;
    }

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_error_cell;
    }
}
