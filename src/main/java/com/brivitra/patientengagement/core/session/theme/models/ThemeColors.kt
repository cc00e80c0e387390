package com.brivitra.patientengagement.core.session.theme.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A theme's colour table: colour key to hex colour (#RRGGBBAA).
 */
class ThemeColors(
    @SerializedName("Colors") private val colors: HashMap<String, String>
) : Serializable {
    /**
     * Null when the table has no entry for the key. The hex string is returned unparsed.
     */
    fun getHexColor(key: String): String? = colors[key]
}
