package com.brivitra.patientengagement.homepage;

/**
 * What the search web view still has to show once its page is ready: nothing, the search-as-you-type
 * page, or the results of the query in the search field.
 */
public enum SearchState {
    NONE,
    /**
     * Search-as-you-type: the suggestions for the text typed so far.
     */
    SAYT,
    RESULTS
}
