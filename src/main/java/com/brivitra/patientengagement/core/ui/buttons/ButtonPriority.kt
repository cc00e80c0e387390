package com.brivitra.patientengagement.core.ui.buttons

/**
 * Visual weight of a button: filled, outlined or plain text.
 */
enum class ButtonPriority {
    /**
     * Declared from most to least visual weight.
     */
    PRIMARY,
    SECONDARY,
    TERTIARY
}
