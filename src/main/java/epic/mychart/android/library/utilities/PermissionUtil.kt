package epic.mychart.android.library.utilities

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.brivitra.patientengagement.core.permissions.PermissionGroup

/**
 * Runtime permission requests made by a screen (a [PermissionHost]) that owns the request launcher, with the
 * explanations and the follow-up when the user says no.
 */
object PermissionUtil {
    /** Told the system's answer to one request. */
    fun interface PermissionRequestListener {
        /**
         * Keys are permission names, and each value says whether that permission was granted in
         * this request.
         */
        fun onPermissionsResult(result: Map<String, Boolean>)
    }

    /** A screen that asks for permissions through its own launcher (see [createPermissionLauncher]). */
    interface PermissionHost {
        fun launchPermissionRequest(permissions: Array<out String>, listener: PermissionRequestListener?)

        /**
         * This is read when the result arrives, so the host must keep the listener for the request
         * under way until then.
         */
        fun getRequestPermissionListener(): PermissionRequestListener?

        fun getHostActivity(): ComponentActivity

        fun getHostContext(): Context

        fun <I, O> registerForResult(contract: ActivityResultContract<I, O>, callback: ActivityResultCallback<O>): ActivityResultLauncher<I>
    }

    /** What happens when the user refuses. */
    enum class DeniedPermissionBehaviorEnum {
        /** An error explains what is missing and offers to ask again or to open the app's settings */
        ALWAYS_SHOW_ERROR
    }

    /** The outcome of [requestPermissionGroup]. */
    interface PermissionResultCallback {
        fun onRetryRequested()

        fun onPermissionsGranted()

        fun onPermissionsDenied()

        fun onOpenSettings()
    }

    /**
     * Registers the host's launcher; its results go to the listener the host keeps for the request under way.
     * Call while the host is created.
     */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun createPermissionLauncher(host: PermissionHost): ActivityResultLauncher<Array<out String>>? =
        host.registerForResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            host.getRequestPermissionListener()?.onPermissionsResult(result)
        } as ActivityResultLauncher<Array<out String>>

    /**
     * Asks for the permissions of [group]: at once when none is missing; after an explanation ([titleId],
     * [messageId]) when the system says one is due. A refusal shows the error ([errorTitleId], [errorMessageId])
     * with [settingsButtonId] (ask again while the system still may, else open the app's settings) and
     * [cancelButtonId].
     */
    @JvmStatic
    fun requestPermissionGroup(
        host: PermissionHost, group: PermissionGroup, @StringRes titleId: Int, @StringRes messageId: Int,
        behavior: DeniedPermissionBehaviorEnum, @StringRes errorTitleId: Int, @StringRes errorMessageId: Int,
        @StringRes settingsButtonId: Int, @StringRes cancelButtonId: Int, cancelable: Boolean, callback: PermissionResultCallback
    ) {
        val context = host.getHostContext()
        val permissions = group.getPermissions()
        // An empty group counts as granted, because all() on an empty array is true.
        if (permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
            callback.onPermissionsGranted()
            return
        }
        // This is a lambda so it can run either at once or from the OK button of the explanation.
        val request = {
            host.launchPermissionRequest(permissions) { result ->
                if (permissions.all { result[it] == true || ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
                    // A permission left out of the result still passes when the system reports it
                    // as granted.
                    callback.onPermissionsGranted()
                } else if (behavior == DeniedPermissionBehaviorEnum.ALWAYS_SHOW_ERROR) {
                    showDeniedError(host, permissions, errorTitleId, errorMessageId, settingsButtonId, cancelButtonId, cancelable, callback)
                } else {
                    callback.onPermissionsDenied()
                }
            }
        }
        // The system only asks for a rationale after an earlier refusal, so a first request goes
        // straight to the system dialog.
        if (permissions.any { ActivityCompat.shouldShowRequestPermissionRationale(host.getHostActivity(), it) }) {
            // When the dialog is cancelable, dismissing it with back calls none of the callbacks.
            AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(messageId)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok) { _, _ -> request() }
                .setNegativeButton(cancelButtonId) { _, _ -> callback.onPermissionsDenied() }
                .show()
        } else {
            request()
        }
    }

    private fun showDeniedError(
        host: PermissionHost, permissions: Array<String>, errorTitleId: Int, errorMessageId: Int, settingsButtonId: Int,
        cancelButtonId: Int, cancelable: Boolean, callback: PermissionResultCallback
    ) {
        val context = host.getHostContext()
        // This is read after the refusal. False here means the system will not show its dialog
        // again, so only the settings page can grant the permission.
        val canAskAgain = permissions.any { ActivityCompat.shouldShowRequestPermissionRationale(host.getHostActivity(), it) }
        AlertDialog.Builder(context)
            .setTitle(errorTitleId)
            .setMessage(errorMessageId)
            .setCancelable(cancelable)
            .setPositiveButton(settingsButtonId) { _, _ ->
                if (canAskAgain) {
                    // The caller decides how to ask again.
                    callback.onRetryRequested()
                } else {
                    context.startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                    )
                    // This only reports that the settings page was opened; what the user chooses
                    // there is not reported.
                    callback.onOpenSettings()
                }
            }
            .setNegativeButton(cancelButtonId) { _, _ -> callback.onPermissionsDenied() }
            .show()
    }
}
