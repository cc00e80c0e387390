package com.brivitra.patientengagement.core.permissions

import android.Manifest
import android.os.Build

/**
 * Runtime permissions that are asked for together.
 */
enum class PermissionGroup {
    NOTIFICATION,
    LOCATION;

    /**
     * @return the group's permissions on this Android version; none where the system grants them
     */
    fun getPermissions(): Array<String> = when (this) {
        NOTIFICATION -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(Manifest.permission.POST_NOTIFICATIONS) else emptyArray()
        LOCATION -> arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }
}
