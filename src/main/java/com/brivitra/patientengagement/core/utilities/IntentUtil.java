/*
 * Checks whether the Google Maps package is installed by asking the application context's package
 * manager for its package info.
 */
package com.brivitra.patientengagement.core.utilities;

import android.content.pm.PackageManager;

import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.util.ComponentAPIUtilKt;

/**
 * What other apps on the device can handle.
 */
public final class IntentUtil {
    private static final String GOOGLE_MAPS_PACKAGE = "com.google.android.apps.maps";

    private IntentUtil() {
    }

    /**
     * @return true when the Google Maps app is installed
     */
    public static boolean isGoogleMapsInstalled() {
        IApplicationComponentAPI application = ComponentAPIUtilKt.getApplicationComponentAPI();
        // Without an application component there is no context to ask, so the answer is false.
        if (application == null) {
            return false;
        }
        try {
            application.getAppContext().getPackageManager().getPackageInfo(GOOGLE_MAPS_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
