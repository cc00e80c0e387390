package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.homepage.R;

/**
 * Empty room of a given height in pixels, above or below the cards.
 */
public class SpacerFeedItem extends AbstractFeedItem {
    /**
     * Starts at 0, which gives no room until setHeight is called.
     */
    private int height;

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_spacer_cell;
    }

    @Override
    public boolean shouldShowSideBar() {
        return false;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
