package com.brivitra.patientengagement.core.session.theme.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * An organization's theme settings as the server sends them.
 */
class ThemeSettings(
    @SerializedName("ThemeColors") private val themeColors: ThemeColors?
) : Serializable {
    /**
     * Null when the server sent no ThemeColors field.
     */
    fun getThemeColors(): ThemeColors? = themeColors
}
