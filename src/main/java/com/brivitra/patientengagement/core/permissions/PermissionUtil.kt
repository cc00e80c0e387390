package com.brivitra.patientengagement.core.permissions

import android.app.Activity
import androidx.activity.result.ActivityResultLauncher

/**
 * Runtime permission requests.
 */
object PermissionUtil {
    /**
     * Asks for the permissions of [group] through [launcher], which receives the result.
     */
    @JvmStatic
    fun requestPermissions(activity: Activity, group: PermissionGroup, launcher: ActivityResultLauncher<Array<String>>) {
        launcher.launch(group.getPermissions())
    }
}
