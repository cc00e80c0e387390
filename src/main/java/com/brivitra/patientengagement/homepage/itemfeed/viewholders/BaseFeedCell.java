package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;

/**
 * The root view of a feed row's layout. It finds its child views once inflated and shows the item it is
 * bound to; the holder it sits in carries the person and the listener.
 */
public class BaseFeedCell extends FrameLayout {
    private FeedViewHolder containerViewHolder;

    public BaseFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseFeedCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs once the children exist, so the view fields that subclasses set in bindViews are
        // filled before the first bindFeedItem.
        bindViews();
    }

    /**
     * Finds the child views; called once the layout is inflated.
     */
    public void bindViews() {
    }

    /**
     * Does nothing here. Subclasses cast the item to their own type, so a cell must only be bound
     * to items of that type.
     */
    public void bindFeedItem(AbstractFeedItem item) {
    }

    public FeedViewHolder getContainerViewHolder() {
        return containerViewHolder;
    }

    public void setContainerViewHolder(FeedViewHolder containerViewHolder) {
        this.containerViewHolder = containerViewHolder;
    }

    /**
     * Passes a link the cell opens on to the holder's listener.
     */
    public void openDeepLink(Context context, IPEPerson person, String link, String orgId) {
        // A cell with no holder set drops the link without notice.
        if (containerViewHolder != null) {
            containerViewHolder.getActionListener().openDeepLink(context, person, link, orgId);
        }
    }
}
