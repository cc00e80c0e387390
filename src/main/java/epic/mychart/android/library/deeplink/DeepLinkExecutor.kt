package epic.mychart.android.library.deeplink

import android.content.Context
import androidx.appcompat.app.AlertDialog
import epic.mychart.android.library.R
import epic.mychart.android.library.api.enums.WPAPIDeepLinkExecuteResult
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.general.DeepLinkRequest

/**
 * Carries out a deep link that waited for the patient's features to load, and tells the user when they still
 * give no access to it.
 */
class DeepLinkExecutor {
    fun execute(context: Context, deepLink: DeepLinkRequest): WPAPIDeepLinkExecuteResult {
        val result = DeepLinkManager.executeDeepLinkObject(context, deepLink)
        // Only the out-of-date security failure gets an alert; every result, this one included,
        // goes back to the caller.
        if (result == WPAPIDeepLinkExecuteResult.ExecuteFailedSecurityOutOfDate) {
            // The context has to be able to show a dialog.
            AlertDialog.Builder(context).setMessage(R.string.wp_deeplink_nosecurity).setPositiveButton(R.string.wp_generic_ok, null).show()
        }
        return result
    }
}
