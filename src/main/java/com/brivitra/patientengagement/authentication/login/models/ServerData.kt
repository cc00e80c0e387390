/*
 * Holds the server facts a login answer carries, filled by Gson from the JSON key named in each
 * SerializedName. The class has a no-argument constructor, so a key absent from the answer leaves
 * its field at its initial value: 0, false, null, or an empty list for allowedHosts.
 */
package com.brivitra.patientengagement.authentication.login.models

import com.brivitra.patientengagement.authentication.enums.WebServerTechnology
import com.google.gson.annotations.SerializedName

/** What a login answer tells about the organization's server. */
class ServerData {
    /**
     * Kept as the raw integer the server sends, 0 when the key is missing.
     */
    @SerializedName("EducationContentSourceFlags")
    val educationContentSourceFlags: Int = 0

    @SerializedName("ServerPrimaryLocale")
    val serverPrimaryLocale: String? = null

    @SerializedName("DefaultLocale")
    val defaultLocale: String? = null

    /**
     * Null, not an empty list, when the answer has no AllowedLocales key.
     */
    @SerializedName("AllowedLocales")
    val allowedLocales: List<String>? = null

    @SerializedName("IsUsingBluetoothBeacons")
    val isUsingBluetoothBeacons: Boolean = false

    @SerializedName("IsFinlandEnv")
    val isFinlandEnv: Boolean = false

    @SerializedName("ShowNonProductionWarning")
    val showNonProductionWarning: Boolean = false

    @SerializedName("RequiresCopyrightLink")
    val requiresCopyrightLink: Boolean = false

    /**
     * Null when the key is missing, or when Gson finds no WebServerTechnology constant matching
     * the value.
     */
    @SerializedName("WebServerTechnology")
    val webServerTechnology: WebServerTechnology? = null

    /** Minutes without use after which the device session ends */
    @SerializedName("DeviceTimeout")
    val deviceTimeout: Int = 0

    /** Minutes the session ticket stays valid */
    @SerializedName("TicketTimeout")
    val ticketTimeout: Int = 0

    /**
     * Starts as an empty list, so a missing key reads as no hosts rather than null.
     */
    @SerializedName("AllowedHosts")
    val allowedHosts: List<String> = ArrayList()
}
