package com.brivitra.patientengagement.core.utilities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Location access of the app.
 */
public final class LocationUtil {
    private LocationUtil() {
    }

    /** @return true when the app may read the device's location, precise or approximate */
    public static boolean hasLocationPermission(Context context) {
        // Either permission is enough, since the user may grant only approximate location.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
