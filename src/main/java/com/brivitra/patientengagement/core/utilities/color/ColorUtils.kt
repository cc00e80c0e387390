package com.brivitra.patientengagement.core.utilities.color

import android.content.Context
import android.graphics.Color

import com.brivitra.patientengagement.core.R

class ColorUtils {
    companion object {
        /**
         * Ensures that the contrast between two colors meets a desired ratio.
         *
         * This function adjusts the `color` to achieve the desired contrast `ratio`
         * against the `contrastingColor`. It does this by iteratively darkening or lightening
         * the `color` in HSL (Hue, Saturation, Lightness) space until the contrast ratio
         * is met or the `color` reaches the limit color (white or black).
         *
         * @param context The context, used to access the black and white colors.
         * @param color The initial color to adjust.
         * @param contrastingColor The color against which to measure the contrast of `color`.
         * @param forceDarken If true, the `color` is always darkened; otherwise it is darkened
         *                    when it is darker than `contrastingColor` and lightened when not.
         * @param ratio The desired minimum contrast ratio.
         *
         * @return The adjusted `color` that meets the `ratio` against `contrastingColor`,
         *         or the limit color (white or black) if the target contrast couldn't be met.
         */
        @JvmStatic
        fun ensureContrast(
            context: Context,
            color: Int,
            contrastingColor: Int,
            forceDarken: Boolean,
            ratio: Double
        ): Int {
            // The loop moves in 0.01 lightness steps, so at most about 100 passes reach lightness
            // 0 or 1.
            var adjustedColor = color

            // Determine the ultimate limit color based on the initial comparison
            val ultimateLimit: Int
            val saturationDelta: Float
            val lightnessDelta: Float

            // If the color is darker than the contrasting color, or darkening is forced, we'll push it to black
            if (androidx.core.graphics.ColorUtils.calculateLuminance(color) < androidx.core.graphics.ColorUtils.calculateLuminance(contrastingColor) || forceDarken) {
                ultimateLimit = context.resources.getColor(R.color.wp_Black, null)
                saturationDelta = 0.005f
                lightnessDelta = -0.01f
            } else {
                ultimateLimit = context.resources.getColor(R.color.wp_White, null)
                saturationDelta = -0.005f
                lightnessDelta = 0.01f
            }

            // Loop until the minimum contrast is met or until we hit the ultimate limit color
            while ((androidx.core.graphics.ColorUtils.calculateContrast(adjustedColor, contrastingColor) < ratio) && (androidx.core.graphics.ColorUtils.setAlphaComponent(adjustedColor, Color.alpha(ultimateLimit)) != ultimateLimit)) {
                adjustedColor = adjustHsl(adjustedColor, saturationDelta, lightnessDelta)
            }

            return adjustedColor
        }

        /**
         * Parse a hex color string to an integer.
         */
        fun parseHexColor(color: String, format: HexColorFormat): Int? {
            // Returns null for blank input and for any parse failure, never throwing.
            if (color.isBlank()) return null

            return try {
                when (format) {
                    HexColorFormat.RRGGBBAA -> {
                        // Convert #RRGGBBAA or RRGGBBAA to AARRGGBB for Android
                        val hex = color.removePrefix("#")
                        // Example: "#11223380" becomes "#80112233", with alpha 0x80. Lengths other
                        // than 8 are passed through unchanged, so six digits give an opaque color.
                        val formatted = if (hex.length == 8) {
                            // RRGGBBAA -> AARRGGBB
                            "#" + hex.substring(6, 8) + hex.substring(0, 6)
                        } else {
                            "#$hex"
                        }
                        Color.parseColor(formatted)
                    }
                    HexColorFormat.AARRGGBB -> {
                        // AARRGGBB input goes straight to Color.parseColor, which expects a
                        // leading "#"; without one it throws and null is returned.
                        Color.parseColor(color)
                    }
                }
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Helper function to adjust the saturation and lightness of a color in HSL space.
         */
        fun adjustHsl(
            color: Int,
            saturationChange: Float,
            lightnessChange: Float
        ): Int {
            val hsl = FloatArray(3)

            // Convert color to HSL
            androidx.core.graphics.ColorUtils.colorToHSL(color, hsl)

            // Adjust saturation and lightness, keeping them within the valid [0, 1] range
            hsl[1] = (hsl[1] + saturationChange).coerceIn(0f, 1f)
            // Values are clamped, so repeated steps stop at 0 or 1 rather than wrapping around.
            hsl[2] = (hsl[2] + lightnessChange).coerceIn(0f, 1f)

            // Convert back to color and return
            return androidx.core.graphics.ColorUtils.setAlphaComponent(androidx.core.graphics.ColorUtils.HSLToColor(hsl), Color.alpha(color))
        }
    }
}
