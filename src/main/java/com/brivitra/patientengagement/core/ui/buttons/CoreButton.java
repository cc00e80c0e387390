package com.brivitra.patientengagement.core.ui.buttons;

/**
 * The app's button.
 */
public class CoreButton {
    /**
     * Shape of a button.
     */
    public enum ButtonType {
        STANDARD
    }
}
