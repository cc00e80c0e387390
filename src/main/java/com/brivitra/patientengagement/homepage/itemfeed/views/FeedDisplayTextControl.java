/*
 * Shows a FeedItem's display text.
 */
package com.brivitra.patientengagement.homepage.itemfeed.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;

/**
 * The text of a card.
 */
public class FeedDisplayTextControl extends AppCompatTextView {
    public FeedDisplayTextControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFeedItem(FeedItem item) {
        // Each call replaces whatever text the view showed before.
        setText(item.getDisplayText());
    }
}
