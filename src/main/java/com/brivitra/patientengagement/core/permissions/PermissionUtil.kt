package com.brivitra.patientengagement.core.permissions

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI
import com.brivitra.patientengagement.core.utilities.AlertUtil

/**
 * Runtime permission requests.
 */
object PermissionUtil {
    /**
     * Asks for the permissions of [group] through [launcher], which receives the result.
     */
    @JvmStatic
    fun requestPermissions(activity: Activity, group: PermissionGroup, launcher: ActivityResultLauncher<Array<String>>) {
        // The launcher must already be registered by its host. Results arrive in its own callback,
        // not here.
        launcher.launch(group.getPermissions())
    }

    /**
     * @return true when every one of [permissions] is granted
     */
    @JvmStatic
    fun hasPermissions(context: Context, permissions: Set<String>): Boolean =
        permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    /**
     * Tells the user about [disclosure] before its permissions are asked for. The hosting application may show
     * its own disclosure; otherwise the app's dialog is shown in [context], a FragmentActivity.
     */
    @JvmStatic
    fun showProminentDisclosures(context: Context, disclosure: PermissionProminentDisclosure, callback: IOnProminentDisclosuresCompleted) {
        // When the host application shows the disclosure, it owns the callback, and returning
        // keeps a second dialog from appearing. A null component or a false result falls through
        // to the app's dialog.
        if (getApplicationComponentAPI()?.handleProminentDisclosure(context, disclosure.permissions.toTypedArray(), callback) == true) {
            return
        }
        val dialog = AlertUtil.makeAlert(context, null, context.getString(disclosure.titleResId), context.getString(disclosure.messageResId), false)
        dialog.setPositiveButton(context.getString(R.string.wp_generic_continue)) { _, _ -> callback.onAccepted() }
        dialog.setNegativeButton(context.getString(R.string.wp_generic_not_now)) { _, _ -> callback.onDeclined() }
        // The cast throws ClassCastException unless the context is a FragmentActivity.
        dialog.show((context as FragmentActivity).supportFragmentManager, null)
    }
}
