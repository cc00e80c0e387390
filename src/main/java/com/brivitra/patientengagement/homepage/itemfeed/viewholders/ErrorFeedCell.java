/*
 * Shows an ErrorFeedItem's display text in the text view that FeedCell provides.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.content.Context;
import android.util.AttributeSet;

import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.ErrorFeedItem;

/**
 * A card telling what could not be loaded.
 */
public class ErrorFeedCell extends FeedCell {
    public ErrorFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void bindFeedItem(AbstractFeedItem feedItem) {
        super.bindFeedItem(feedItem);
        // The cast throws ClassCastException when the cell is bound to any item that is not an
        // ErrorFeedItem.
        displayText.setText(((ErrorFeedItem) feedItem).getDisplayText());
    }
}
