package com.brivitra.patientengagement.core.utilities.color

import android.content.Context
import android.content.res.Resources
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils as AndroidColorUtils

/**
 * Colour look-ups and mixing.
 */
object ColorUtil {
    /**
     * @return the colour of the resource [colorRes], or null when the resource does not resolve
     */
    @JvmStatic
    @ColorInt
    fun getColor(context: Context, @ColorRes colorRes: Int): Int? = try {
        // On API 23 and up the colour resolves against the context's theme.
        ContextCompat.getColor(context, colorRes)
    } catch (e: Resources.NotFoundException) {
        // An unknown resource id ends here instead of crashing, so callers must handle null.
        null
    }

    /**
     * @return [color1] mixed with [color2], [ratio] (0 to 1) being the share of [color2]
     */
    @JvmStatic
    @ColorInt
    fun blendColors(@ColorInt color1: Int, @ColorInt color2: Int, ratio: Float): Int =
        AndroidColorUtils.blendARGB(color1, color2, ratio)
}
