package com.brivitra.patientengagement.core.utilities;

import android.util.Log;

/**
 * Reports states the code does not expect to reach.
 */
public final class ErrorUtil {
    private ErrorUtil() {
    }

    /**
     * Logs an error with the caller's stack.
     */
    public static void reportError() {
        // The exception is only created for its stack trace. It is never thrown, so the caller
        // carries on.
        Log.e("ErrorUtil", "Unexpected state", new IllegalStateException());
    }
}
