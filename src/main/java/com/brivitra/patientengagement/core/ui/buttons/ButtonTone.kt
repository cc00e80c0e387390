package com.brivitra.patientengagement.core.ui.buttons

import androidx.annotation.ColorInt

/**
 * Meaning of a button, which gives its colour.
 */
enum class ButtonTone(@ColorInt val color: Int) {
    /**
     * Values are ARGB with full alpha. toInt() is needed because such hex literals are Long in
     * Kotlin.
     */
    NEUTRAL(0xFF4A4A4A.toInt()),
    POSITIVE(0xFF0B6CB2.toInt()),
    NEGATIVE(0xFFB3261E.toInt()),

    /** Coloured by the caller. */
    CUSTOM(0xFF4A4A4A.toInt())
}
