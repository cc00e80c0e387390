package com.brivitra.patientengagement.core.mychartweb

import com.google.gson.annotations.SerializedName

/**
 * A one-time login token for a web page, and the page's address that takes it.
 */
data class LoginTokenInfo(
    @SerializedName("Token") val token: String,
    @SerializedName("Url") val url: String
)
