/*
 * Gives the placeholder row its loading-cell layout while the feed loads.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.homepage.R;

/**
 * The row shown while the feed loads.
 */
public class LoadingFeedItem extends AbstractFeedItem {
    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_loading_cell;
    }

    /**
     * The placeholder belongs to no person's group.
     */
    @Override
    public boolean shouldShowSideBar() {
        return false;
    }
}
