/*
 * The earlier-appointment offer's card. Its views are found once after inflation, and each bind
 * stores the offer and redraws the buttons and the dimming from the offer's hidden flag and
 * status. A press hides the offer and sends the answer for the organization's first user. The
 * completion or error then goes to the post-response listener taken from the holder at the moment
 * of the press.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.FeedRequestManager;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.RespondToOfferResponse;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FastPassFeedItem;

/**
 * The card of an earlier-appointment offer, with accept and decline buttons. The answer goes to the
 * server; the offer stays dimmed until the holder's post-response listener has the result.
 */
public class FastPassFeedCell extends FeedCell {
    /**
     * Found in bindViews, so showRequestState must not run before the layout has been inflated.
     */
    private View accept;
    private View decline;
    /**
     * The last offer bound; it stays null until the first bind, and the press handlers then do
     * nothing.
     */
    private FastPassFeedItem offer;

    public FastPassFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void bindViews() {
        super.bindViews();
        accept = findViewById(R.id.wp_fastpass_accept);
        decline = findViewById(R.id.wp_fastpass_decline);
        accept.setOnClickListener(v -> respond(FastPassFeedItem.RequestType.ACCEPT));
        decline.setOnClickListener(v -> respond(FastPassFeedItem.RequestType.DECLINE));
    }

    @Override
    public void bindFeedItem(AbstractFeedItem feedItem) {
        super.bindFeedItem(feedItem);
        offer = (FastPassFeedItem) feedItem;
        showRequestState();
    }

    /**
     * Makes the offer answerable again after a failed answer.
     */
    public void resetRequestState() {
        if (offer != null) {
            offer.setHidden(false);
        }
        showRequestState();
    }

    private void showRequestState() {
        // The buttons show only for a bound offer that is not hidden and whose status is ACTIVE;
        // an ACCEPTED offer shows none.
        boolean open = offer != null && !offer.isHidden() && offer.getOfferStatus() == FastPassFeedItem.OfferStatus.ACTIVE;
        // Half opacity marks an answer still waiting on the server.
        setAlpha(offer != null && offer.isHidden() ? 0.5f : 1f);
        accept.setVisibility(open ? VISIBLE : GONE);
        decline.setVisibility(open ? VISIBLE : GONE);
    }

    private void respond(FastPassFeedItem.RequestType requestType) {
        FeedViewHolder holder = getContainerViewHolder();
        OrganizationContext organizationContext = ContextProvider.getInstance().getOrganizationContext();
        // Without a holder, an offer, an organization context or a user, the press is ignored and
        // nothing is dimmed.
        if (holder == null || offer == null || organizationContext == null || organizationContext.getUsers().isEmpty()) {
            return;
        }
        // The item and the listener are captured now, so that a later rebind of this cell to
        // another offer does not change which item the response updates.
        FastPassFeedItem item = offer;
        FastPassFeedItem.IFeedCellPostResponseListener listener = holder.getPostResponseListener();
        // The offer is hidden and dimmed at once, so it cannot be answered twice while the request
        // runs.
        item.setHidden(true);
        showRequestState();
        FeedRequestManager.getInstance()
                .respondToOffer(ContextProvider.getInstance().getUserContext(organizationContext.getOrganization(), (IPEUser) organizationContext.getUsers().get(0)), item, requestType)
                .setOnCompleteListener(response -> {
                    // Only a successful accept changes the status; a successful decline leaves it
                    // as it was, and the listener decides what happens next.
                    if (response.getStatus() == RespondToOfferResponse.ResponseStatus.SUCCESS && response.getRequestType() == FastPassFeedItem.RequestType.ACCEPT) {
                        item.setOfferStatus(FastPassFeedItem.OfferStatus.ACCEPTED);
                    }
                    listener.handlePostResponse(response, item);
                })
                .setOnErrorListener(error -> listener.handlePostFailure(item))
                .run();
    }
}
