/*
 * Turns a branded theme color into a color Int by asking the MyChartRef component for the web CSS
 * keys of that color. It then reads the theme's hex value for each key in turn. The first key that
 * has a hex value is parsed in RRGGBBAA form. A missing theme colors object, component API or key
 * list gives null.
 */
package com.brivitra.patientengagement.core.session.theme.models

import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.theme.IBrandedColorProvider
import com.brivitra.patientengagement.core.utilities.color.ColorUtils
import com.brivitra.patientengagement.core.utilities.color.HexColorFormat
import java.io.Serializable

internal class ThemeColorProvider(themeSettings: ThemeSettings) : IBrandedColorProvider, Serializable {
    /**
     * Read once at construction; if the settings have no colors, getColor returns null for every
     * color.
     */
    private val themeColors: ThemeColors? = themeSettings.getThemeColors()

    override fun getColor(color: IPETheme.BrandedColor): Int? {
        val resolvedColor = themeColors ?: return null
        val myChartRefApi = ComponentAPIProvider.getInstance().getComponentAPI(
            ComponentAPIKey.MyChartRef,
            IMyChartRefComponentAPI::class.java
        ) ?: return null
        
        val refKeys = myChartRefApi.getWebCssColorKeys(color) ?: return null

        // Key order decides the result: with keys [a, b] and a hex value only for b, b's value is
        // parsed.
        refKeys.forEach { refKey ->
            val hex = resolvedColor.getHexColor(refKey!!)
            if (hex != null) {
                // Returns from getColor itself, not only from the forEach lambda, so later keys
                // are not checked.
                return ColorUtils.parseHexColor(hex, HexColorFormat.RRGGBBAA)
            }
        }
        return null
    }
}
