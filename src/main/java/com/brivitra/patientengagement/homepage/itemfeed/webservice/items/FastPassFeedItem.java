package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

/**
 * An offer of an earlier appointment slot. The patient accepts or declines it; while the answer is on
 * its way the offer's buttons are hidden.
 */
public class FastPassFeedItem extends FeedItem {
    public enum RequestType {
        ACCEPT,
        DECLINE
    }

    public enum OfferStatus {
        ACTIVE,
        ACCEPTED,
        EXPIRED
    }

    /**
     * Told how an answer to an offer went.
     */
    public interface IFeedCellPostResponseListener {
        void handlePostFailure(AbstractFeedItem itemRequested);

        void handlePostResponse(Object response, AbstractFeedItem itemRequested);
    }

    @SerializedName("OfferId")
    private String offerId;
    @SerializedName("ExistingAppointmentCsn")
    private String existingAppointmentCsn;
    /**
     * Null when missing or unmatched; the setter changes it on this device only, and the next
     * parse replaces it.
     */
    @SerializedName("OfferStatus")
    private OfferStatus offerStatus;
    /**
     * Transient: it is never read from or sent to the server, and a freshly parsed offer starts
     * with its buttons shown.
     */
    private transient boolean hidden;

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_fastpass_cell;
    }

    public String getOfferId() {
        return offerId;
    }

    /**
     * @return the CSN of the appointment the offer would replace, or null
     */
    public String getExistingAppointmentCsn() {
        return existingAppointmentCsn;
    }

    public OfferStatus getOfferStatus() {
        return offerStatus;
    }

    public void setOfferStatus(OfferStatus offerStatus) {
        this.offerStatus = offerStatus;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
