package com.brivitra.patientengagement.core.utilities.tooltips;

import android.content.Context;

import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.util.ComponentAPIUtilKt;

/**
 * The on/off states of the app's debug tools, as the app keeps them in its "_sys" shared preferences.
 */
public final class ToolTipManager {
    private ToolTipManager() {
    }

    /**
     * @return the tools' states by index: [0] the web-session tool ("WebSessionToolOn"); all off before the app is
     * initialized
     */
    public static boolean[] getToolStates() {
        IApplicationComponentAPI application = ComponentAPIUtilKt.getApplicationComponentAPI();
        if (application == null) {
            return new boolean[1];
        }
        return new boolean[]{application.getAppContext().getSharedPreferences("_sys", Context.MODE_PRIVATE).getBoolean("WebSessionToolOn", false)};
    }
}
