package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

/**
 * A card of a visit in progress that the patient can join from the app.
 */
public class MyChartNowFeedItem extends FeedItem {
    /**
     * Read only for cards whose Type is MyChartNow; null when the server omits NowContextId.
     */
    @SerializedName("NowContextId")
    private String nowContextId;

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_now_cell;
    }

    public String getNowContextId() {
        return nowContextId;
    }
}
