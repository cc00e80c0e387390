/*
 * Holds one feed row: the shared outer container with its side bar, the inner BaseFeedCell, the
 * listeners the cell calls back through, and a weak reference to the FeedView. The adapter sets
 * the person before each bind, and updateSideBar turns the flags for the bar's visibility and its
 * rounded top and bottom ends into a colour and corner position.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.homepage.FeedActionListener;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.FeedView;
import com.brivitra.patientengagement.homepage.itemfeed.views.SideBarLineView;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FastPassFeedItem;

import java.lang.ref.WeakReference;

public class FeedViewHolder extends RecyclerView.ViewHolder {
    private BaseFeedCell cell;
    private SideBarLineView sideBar;
    private FeedActionListener listener;
    private FastPassFeedItem.IFeedCellPostResponseListener postResponseListener;
    /**
     * Weak, so getFeedView returns null once the FeedView is no longer otherwise referenced.
     */
    private WeakReference<FeedView> feedViewRef;

    /**
     * Set by the adapter on every bind; cells read it through getPerson.
     */
    private IPEPerson person;

    public FeedViewHolder(View itemView, BaseFeedCell feedCell, FeedActionListener actionListener, FastPassFeedItem.IFeedCellPostResponseListener responseListener, WeakReference<FeedView> feedView) {
        super(itemView);
        cell = feedCell;
        listener = actionListener;
        postResponseListener = responseListener;
        // The side bar sits in the shared outer container, not in the inner cell.
        sideBar = (SideBarLineView) itemView.findViewById(R.id.wp_feed_item_side_bar);
        feedViewRef = feedView;
    }

    public FeedActionListener getActionListener() {
        return listener;
    }

    public void setPerson(IPEPerson person) {
        this.person = person;
    }

    public void bindItem(AbstractFeedItem item) {
        // Binding is delegated entirely to the inner cell.
        cell.bindFeedItem(item);
    }

    public void updateSideBar(boolean visible, boolean topCorner, boolean bottomCorner, int lineColor) {
        sideBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        sideBar.setLineColor(lineColor);

        // Both flags give Both, only topCorner gives Top, only bottomCorner gives Bottom, neither
        // gives None.
        if (topCorner) {
            if (bottomCorner) {
                sideBar.setRoundedCornerPosition(SideBarLineView.CornerPosition.Both);
            } else {
                sideBar.setRoundedCornerPosition(SideBarLineView.CornerPosition.Top);
            }
        } else {
            if (bottomCorner) {
                sideBar.setRoundedCornerPosition(SideBarLineView.CornerPosition.Bottom);
            } else {
                sideBar.setRoundedCornerPosition(SideBarLineView.CornerPosition.None);
            }
        }
    }

    public FastPassFeedItem.IFeedCellPostResponseListener getPostResponseListener() {
        return postResponseListener;
    }

    public BaseFeedCell getCell() {
        return cell;
    }

    public FeedView getFeedView() {
        return feedViewRef.get();
    }

    public IPEPerson getPerson() {
        return person;
    }
}
