package com.brivitra.patientengagement.authentication.models

import com.google.gson.annotations.SerializedName

/** How the server protects the session ticket; the server sends the number, which also ends the legacy token. */
enum class TicketEncryptionMethod(val value: Int) {
    /**
     * Gson picks the constant by these names, so each must equal its value as a string.
     */
    @SerializedName("0")
    NO_ENCRYPTION(0),

    @SerializedName("1")
    OAUTH2_WITH_AES128(1)
}
