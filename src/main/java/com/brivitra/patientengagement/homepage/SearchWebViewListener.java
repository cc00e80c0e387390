package com.brivitra.patientengagement.homepage;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.homepage.header.SearchBarListener;

/**
 * The search web view's manager: tells the home page's search bar when the search page has loaded.
 */
public class SearchWebViewListener extends MyChartWebViewFragmentManager {
    private final SearchBarListener listener;

    public SearchWebViewListener(SearchBarListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPageFinished(MyChartWebViewFragment fragment, String url) {
        listener.onSearchWebViewLoaded();
    }
}
