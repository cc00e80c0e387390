package com.brivitra.patientengagement.core.session.theme.styles

/**
 * The app's text styles, by size in sp and weight.
 */
enum class FontRamp(val textSize: Float, val isBold: Boolean) {
    /**
     * Link has Body's size and weight; only tint and underline differ.
     */
    H2(22f, true),
    H3(20f, true),
    H4(18f, true),
    Body(16f, false),
    Subtle(14f, false),

    /** Text that is a link: tinted and underlined. */
    Link(16f, false)
}
