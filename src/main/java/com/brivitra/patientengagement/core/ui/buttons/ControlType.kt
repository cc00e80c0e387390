package com.brivitra.patientengagement.core.ui.buttons

/**
 * How an action is drawn: as a button or as a text link.
 */
enum class ControlType {
    /**
     * LINK is the only value, so every action of this type is drawn as a link.
     */
    LINK
}
