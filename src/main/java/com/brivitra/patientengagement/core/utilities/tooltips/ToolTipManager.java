package com.brivitra.patientengagement.core.utilities.tooltips;

import android.content.Context;

import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.util.ComponentAPIUtilKt;

/**
 * The on/off states of the app's debug tools, kept in the shared preferences file "ToolTipManager".
 */
public final class ToolTipManager {
    /** Index of the web-session tool in {@link #getToolStates()}. */
    public static final int WEB_SESSION_TOOL = 0;
    public static final String PREFERENCES = "ToolTipManager";
    public static final String KEY_WEB_SESSION_TOOL = "ToolTipManager#WEB_SESSION_TOOL";

    private ToolTipManager() {
    }

    /**
     * @return the tools' states, by index (all off before the app is initialized)
     */
    public static boolean[] getToolStates() {
        IApplicationComponentAPI application = ComponentAPIUtilKt.getApplicationComponentAPI();
        if (application == null) {
            return new boolean[1];
        }
        return new boolean[]{application.getAppContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(KEY_WEB_SESSION_TOOL, false)};
    }
}
