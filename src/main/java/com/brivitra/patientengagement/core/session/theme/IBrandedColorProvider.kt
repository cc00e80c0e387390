package com.brivitra.patientengagement.core.session.theme

import com.brivitra.patientengagement.core.session.IPETheme

/**
 * Source of a theme's branded colours.
 */
interface IBrandedColorProvider {
    /**
     * @return the colour, or null when the source has none for [color]
     */
    fun getColor(color: IPETheme.BrandedColor): Int?
}
