/*
 * Shows a FeedItem's display text and action buttons, and acts as the FeedActionListener for those
 * buttons. Action usage is audited here: the request uses the organization's first user context,
 * switched to the patient context when the bound person is a patient. Menu choices that are
 * invisible-post actions go to the FeedView. Other menu choices and prompts are forwarded to the
 * container view holder's listener. The holder the adapter attaches supplies the person, the
 * listener and the FeedView, so most paths do nothing while no holder is set.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.content.Context;
import android.util.AttributeSet;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.homepage.FeedActionListener;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedActionButtonsControl;
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedDisplayTextControl;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.AuditFeedItemRequest;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.FeedRequestManager;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.Action;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.ErrorFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;
import com.brivitra.patientengagement.homepage.menu.FeatureMenuItem;

public class FeedCell extends BaseFeedCell implements FeedActionListener {

    protected FeedActionButtonsControl actionButtons;
    protected FeedDisplayTextControl displayText;

    /**
     * Assigned on each bind of a FeedItem.
     */
    private FeedItem currentItem;

    public FeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Org id comes from the item's care-everywhere information when present, otherwise stays null.
     */
    private void sendAuditRequest(FeedItem feedItem, Action action) {
        IPEPerson person = null;
        if (getContainerViewHolder() != null) {
            person = getContainerViewHolder().getPerson();
        }
        int topic = feedItem.getTopicId();
        String orgId = null;
        if (feedItem.getCareEverywhereInformation() != null) {
            orgId = feedItem.getCareEverywhereInformation()._organizationId;
        }
        OrganizationContext orgContext = ContextProvider.getInstance().getOrganizationContext();
        // No audit is sent unless there is an organization context with an organization and at
        // least one user.
        if (orgContext == null || orgContext.getOrganization() == null || orgContext.getUsers() == null || orgContext.getUsers().isEmpty()) {
            return;
        }

        // The first user of the organization context is the one audited as.
        UserContext userContext = ContextProvider.getInstance().getUserContext(orgContext.getOrganization(), (IPEUser) orgContext.getUsers().get(0));

        // Use the patient's context when the person is a patient
        if (person instanceof IPEPatient && userContext != null && userContext.getOrganization() != null && userContext.getUser() != null) {
            // When the bound person is a patient, the request runs in that patient's context
            // instead of the user's.
            userContext = ContextProvider.getInstance().getPatientContext(userContext.getOrganization(), userContext.getUser(), (IPEPatient) person);
        }

        AuditFeedItemRequest request = new AuditFeedItemRequest(
                topic,
                orgId,
                action.getId(),
                feedItem.getIdentifier(),
                feedItem.getActionAuditId(),
                feedItem.getActionAuditExtras());
        // The request is built and run immediately within this call.
        FeedRequestManager.getInstance().auditFeedItem(userContext, request).run();
    }

    @Override
    public void forwardPrompt(Context context, IPEPerson person, String message, String callToAction) {
        // Prompts are dropped when no container holder is attached.
        if (getContainerViewHolder() != null) {
            getContainerViewHolder().getActionListener().forwardPrompt(context, person, message, callToAction);
        }
    }

    @Override
    public void bindFeedItem(AbstractFeedItem feedItem) {
        super.bindFeedItem(feedItem);

        // Items that are not FeedItems get only the base binding.
        if (feedItem instanceof FeedItem) {
            FeedItem item = (FeedItem) feedItem;
            currentItem = item;
            // Error items skip the display text control; displayText must already be set by
            // bindViews.
            if (!(feedItem instanceof ErrorFeedItem)) {
                displayText.setFeedItem(item);
            }

            if (item.getCareEverywhereInformation() != null) {
                String organizationName = item.getCareEverywhereInformation().getOrganizationName();
                // The accessibility description pairs the display text with the payer name when
                // payer info should show, otherwise with the organization name.
                String careEverywhereOrganization = item.getCareEverywhereInformation().shouldShowPayerInfo() ? item.getCareEverywhereInformation().getPayerName() : organizationName;
                setContentDescription(getResources().getString(R.string.wp_feed_organization_name_hint, item.getDisplayText(), careEverywhereOrganization));
            } else {
                setContentDescription(item.getDisplayText());
            }
            setFocusable(true);

            if (getContainerViewHolder() != null) {
                String orgId = null;
                if (item.getCareEverywhereInformation() != null) {
                    orgId = item.getCareEverywhereInformation()._organizationId;
                }
                // The item is passed as the action source, which is what lets logActionUsage audit
                // it; this cell is the listener.
                actionButtons.bindActions(item, orgId, getContainerViewHolder().getPerson(), this, item, false);
            }
        }
    }

    @Override
    public void bindViews() {
        actionButtons = (FeedActionButtonsControl) findViewById(R.id.wp_feed_buttons_control);
        displayText = (FeedDisplayTextControl) findViewById(R.id.wp_feed_display_text_control);
    }

    @Override
    public void logActionUsage(FeedActionButtonsControl.ActionSource source, Action action) {
        // Only sources that are FeedItems are audited.
        if (source instanceof FeedItem) {
            sendAuditRequest((FeedItem) source, action);
        }
    }

    @Override
    public void onMenuItemSelected(Context context, IPEPerson forPerson, FeatureMenuItem selectedItem) {
        if (selectedItem instanceof FeedActionButtonsControl.ActionMenuItem) {
            FeedActionButtonsControl.ActionMenuItem item = (FeedActionButtonsControl.ActionMenuItem) selectedItem;
            // Action menu items are handled here and never forwarded; only INVISIBLE_POST ones
            // with a reachable FeedView do anything.
            if (item.getUriType() == Action.ActionUriType.INVISIBLE_POST
                    && (getContainerViewHolder() != null && getContainerViewHolder().getFeedView() != null)) {
                getContainerViewHolder().getFeedView().onItemActionRequested(item.getAction(), item.getLaunchUri());
            }
        } else if (getContainerViewHolder() != null) {
            // Non-action menu items go on to the holder's listener when a holder is attached.
            getContainerViewHolder().getActionListener().onMenuItemSelected(context, forPerson, selectedItem);
        }
    }
}
