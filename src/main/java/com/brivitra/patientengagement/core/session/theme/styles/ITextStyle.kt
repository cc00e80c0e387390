package com.brivitra.patientengagement.core.session.theme.styles

import android.graphics.Typeface

/**
 * Colour, size and font of one text style.
 */
interface ITextStyle {
    /**
     * @param onDarkBackground true for text drawn on a dark background
     */
    fun getTextColor(onDarkBackground: Boolean): Int

    /** Size in sp. */
    fun getTextSize(): Float

    /**
     * Apply this typeface as well as the size, because the size does not carry the weight.
     */
    fun getFont(): Font

    interface Font {
        val typeface: Typeface
    }
}
