package com.brivitra.patientengagement.core.session.theme.styles

/**
 * The app's text styles, by size in sp and weight.
 */
enum class FontRamp(val textSize: Float, val isBold: Boolean) {
    H2(22f, true),
    Body(16f, false),
    Subtle(14f, false)
}
