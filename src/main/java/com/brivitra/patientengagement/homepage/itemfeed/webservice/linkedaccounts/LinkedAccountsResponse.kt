/*
 * Gson maps the JSON ActiveLinks and FailedLinks arrays to these lists; either list is null when
 * its key is absent.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.linkedaccounts

import com.google.gson.annotations.SerializedName

internal data class LinkedAccountsResponse(
    @SerializedName("ActiveLinks") val activeLinks: List<ActiveLink>?,
    @SerializedName("FailedLinks") val failedLinks: List<FailedLink>?
)
