package epic.mychart.android.library.externalaccounts.healthconnect

import android.util.Log
import androidx.health.connect.client.HealthConnectClient
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.utilities.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Ends a Health Connect link: the app gives back its Health Connect permissions, and the link's rows are read
 * again in full (not from their stored changes tokens) when the link syncs next.
 */
object HealthConnectRevoker {
    private const val REVOKED_LINK_KEY = "epic.mychart.android.library.healthconnect#REVOKED_LINK"

    @JvmStatic
    fun revoke(linkedId: String) {
        Preferences.putString(REVOKED_LINK_KEY, linkedId)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                HealthConnectClient.getOrCreate(MyChartManager.applicationContext).permissionController.revokeAllPermissions()
            } catch (e: Exception) {
                Log.e("MyChart", "Health Connect permissions could not be revoked: $e")
            }
        }
    }

    /**
     * @return the row types whose stored changes tokens must not be used: all of them once, after the link was
     * revoked
     */
    @JvmStatic
    fun getRowTypesToClear(linkId: String, rowTypes: IntArray): Map<Int, Boolean> {
        if (Preferences.getString(REVOKED_LINK_KEY) != linkId) {
            return emptyMap()
        }
        Preferences.remove(REVOKED_LINK_KEY)
        return rowTypes.associateWith { true }
    }
}
