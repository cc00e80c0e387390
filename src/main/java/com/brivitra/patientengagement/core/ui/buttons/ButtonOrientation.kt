package com.brivitra.patientengagement.core.ui.buttons

/**
 * Where a button's icon sits: before its label or above it.
 */
enum class ButtonOrientation {
    /**
     * HORIZONTAL puts the icon beside the label; VERTICAL stacks it above.
     */
    HORIZONTAL,
    VERTICAL
}
