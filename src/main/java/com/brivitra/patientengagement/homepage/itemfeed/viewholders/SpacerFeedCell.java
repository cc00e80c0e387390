/*
 * Applies a SpacerFeedItem's height to the holder's row view, or to the cell itself when no holder
 * is set yet.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.SpacerFeedItem;

/**
 * Gives its whole row the spacer's height.
 */
public class SpacerFeedCell extends BaseFeedCell {
    public SpacerFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void bindFeedItem(AbstractFeedItem item) {
        View row = getContainerViewHolder() != null ? getContainerViewHolder().itemView : this;
        ViewGroup.LayoutParams params = row.getLayoutParams();
        // The layout params are null before the view is added to a parent; the height is then left
        // as it is.
        if (params != null) {
            // A negative height is clamped, so -8 becomes 0.
            params.height = Math.max(0, ((SpacerFeedItem) item).getHeight());
            row.setLayoutParams(params);
        }
    }
}
