package epic.mychart.android.library.externalaccounts.healthconnect

import epic.mychart.android.library.utilities.Preferences

/**
 * Revokes a Health Connect link's access to the changes it read: the link's rows are read again in full (not
 * from their stored changes tokens) when the link syncs next. The app's Health Connect permissions stay, as a
 * sync job that is replaced goes through this too.
 */
object HealthConnectRevoker {
    private const val REVOKED_LINK_KEY = "epic.mychart.android.library.healthconnect#REVOKED_LINK"

    @JvmStatic
    fun revoke(linkedId: String) {
        // Only one revoked link is remembered. Revoking another link overwrites it.
        Preferences.putString(REVOKED_LINK_KEY, linkedId)
    }

    /**
     * @return the row types whose stored changes tokens must not be used: all of them once, after the link was
     * revoked
     */
    @JvmStatic
    fun getRowTypesToClear(linkId: String, rowTypes: IntArray): Map<Int, Boolean> {
        // Any other link id gets an empty map, and its stored changes tokens stay in use.
        if (Preferences.getString(REVOKED_LINK_KEY) != linkId) {
            return emptyMap()
        }
        // The mark is removed on first read, so the full re-read happens once. A second call
        // returns an empty map.
        Preferences.remove(REVOKED_LINK_KEY)
        return rowTypes.associateWith { true }
    }
}
