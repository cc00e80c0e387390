package com.brivitra.patientengagement.core.utilities.tooltips;

import epic.mychart.android.library.utilities.AppPreferences;

/**
 * The on/off states of the app's debug tools, as AppPreferences keeps them.
 */
public final class ToolTipManager {
    private ToolTipManager() {
    }

    /**
     * @return the tools' states by index: [0] the web-session tool
     */
    public static boolean[] getToolStates() {
        // A new array on every call, so callers may change it; index 0 is the only entry.
        return new boolean[]{AppPreferences.isWebSessionToolOn()};
    }
}
