/*
 * Shows a ZeroStateFeedItem's text; the text view is found once after inflation and filled on
 * every bind.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.ZeroStateFeedItem;

/**
 * The text of a group without cards.
 */
public class ZeroStateFeedCell extends BaseFeedCell {
    private TextView text;

    public ZeroStateFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void bindViews() {
        // Runs from onFinishInflate, so text is set before any bind.
        text = findViewById(R.id.wp_zero_state_text);
    }

    @Override
    public void bindFeedItem(AbstractFeedItem item) {
        // The cast throws when the item is not a ZeroStateFeedItem.
        text.setText(((ZeroStateFeedItem) item).getText());
    }
}
