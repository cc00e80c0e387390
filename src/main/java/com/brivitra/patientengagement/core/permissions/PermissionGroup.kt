package com.brivitra.patientengagement.core.permissions

import android.Manifest
import android.os.Build

/**
 * Runtime permissions that are asked for together.
 */
enum class PermissionGroup {
    NOTIFICATION,
    LOCATION,
    BACKGROUND_LOCATION,
    BLUETOOTH_ALL;

    /**
     * @return the group's permissions on this Android version; none where the system grants them
     */
    fun getPermissions(): Array<String> = when (this) {
        // POST_NOTIFICATIONS exists from API 33. Below that, notifications need no runtime
        // permission.
        NOTIFICATION -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(Manifest.permission.POST_NOTIFICATIONS) else emptyArray()
        // From API 31 the user may grant only coarse location, so callers must handle fine being
        // denied.
        LOCATION -> arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Background location is a separate permission from API 29. An empty array means there is
        // nothing to request.
        BACKGROUND_LOCATION -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION) else emptyArray()
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions from API 31.
        BLUETOOTH_ALL -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            emptyArray()
        }
    }
}
