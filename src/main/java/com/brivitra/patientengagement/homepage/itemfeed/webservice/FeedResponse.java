package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The server's feed: one subject per person, and the linked organizations whose part could not be had.
 */
class FeedResponse {
    /**
     * Either list is null when the server leaves its key out, since Gson sets no default here.
     */
    @SerializedName("Subjects")
    List<Subject> subjects;
    @SerializedName("FailedOrganizations")
    List<PEOrganizationInfo> failedOrganizations;
}
