package com.brivitra.patientengagement.core.utilities.serverdebug;

import android.content.Context;

/**
 * The debug views of the organization's server responses; this build has none, so there is nothing to set up.
 */
public final class ServerDebugProvider {
    private ServerDebugProvider() {
    }

    /**
     * Empty: calling it any number of times has no effect.
     */
    public static void initialize(Context context) {
    }
}
