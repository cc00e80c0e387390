package com.brivitra.patientengagement.homepage.header;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;

/**
 * The home page's search, as its search bar and search web view drive it.
 */
public interface SearchBarListener {
    /**
     * Called on both the touch release and the click of the field, so one tap can call it twice.
     */
    void openSearch();

    void closeSearch(boolean animated);

    boolean isSearchOpen();

    /** Shows the results for the query. */
    void runSearch(String query, MyChartWebViewFragment.OnAsyncActionCompleteListener onComplete);

    /** Shows the suggestions for the query typed so far. */
    void runSearchQuery(String newText, MyChartWebViewFragment.OnAsyncActionCompleteListener listener);

    void onSearchWebViewLoaded();

    void onSearchLoadFailed();

    void requestSearchFocus();

    void setSearchQuery(String pastedText);
}
