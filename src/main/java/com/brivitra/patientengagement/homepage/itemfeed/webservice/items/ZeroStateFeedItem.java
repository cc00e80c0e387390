package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.homepage.R;

/**
 * Shown in a person's group when the person has no cards.
 */
public class ZeroStateFeedItem extends AbstractFeedItem {
    private String text;

    public ZeroStateFeedItem() {
    }

    /**
     * @param zeroStateInfo the server's text for an empty group
     */
    public ZeroStateFeedItem(String zeroStateInfo) {
        // Stored as given, null included; no default text is put in here.
        this.text = zeroStateInfo;
    }

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_zero_state_cell;
    }

    public String getText() {
        return text;
    }
}
