package epic.mychart.android.library.trackmyhealth.supportclasses

import android.content.Context
import epic.mychart.android.library.R
import epic.mychart.android.library.dialogs.DialogFactory
import epic.mychart.android.library.externalaccounts.googlefit.GoogleFitPageState
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource
import epic.mychart.android.library.utilities.Preferences
import kotlin.math.roundToInt

object FlowsheetHelper {
    /**
     * These row types are named only by their numbers. filterValueTypeIds reads 32007 as systolic
     * and 32008 as diastolic.
     */
    private val BLOOD_PRESSURE_TYPES = intArrayOf(32007, 32008, 32105)

    /** Blood pressure as the flowsheet shows it, e.g. "120/80" */
    @JvmStatic
    fun getCombinedBloodPressureString(systolic: Double, diastolic: Double): String =
        "${systolic.roundToInt()}/${diastolic.roundToInt()}"

    /**
     * Both pressures in one number, systolic before the point and diastolic after it: 120 over 80 is 120.080.
     */
    @JvmStatic
    fun combineBloodPressureValues(systolic: Double, diastolic: Double): Double =
        systolic.roundToInt() + diastolic.roundToInt() / 1000.0

    @JvmStatic
    fun isBloodPressureType(rowType: Int): Boolean = rowType in BLOOD_PRESSURE_TYPES

    /**
     * The rows to read for a sync: diastolic comes with systolic, and the combined row is built from the two
     * when both are asked for.
     */
    @JvmStatic
    fun filterValueTypeIds(rowTypes: IntArray): IntArray {
        // Example: [32007, 32008, 32105, 5] gives [32007, 5]. [32007, 32105] keeps both because
        // diastolic is absent. [32008, 32105] is kept whole because systolic is absent.
        val hasSystolic = 32007 in rowTypes
        val hasDiastolic = 32008 in rowTypes
        return rowTypes.filter { !(it == 32008 && hasSystolic) && !(it == 32105 && hasSystolic && hasDiastolic) }.toIntArray()
    }

    /** The rows shown on their own: blood pressure shows as one row, the systolic one. */
    @JvmStatic
    fun filterSupportedTypes(rowTypes: IntArray): IntArray =
        rowTypes.filter { it != 32008 && (it != 32105 || 32007 !in rowTypes) }.toIntArray()

    /** The name of the Health Links screen as a button or setting: to manage the connection, or to make one. */
    @JvmStatic
    fun getHealthLinksButtonText(context: Context, connected: Boolean): String =
        context.getString(if (connected) R.string.wp_health_links_manage_connections else R.string.wp_health_links_connect_health_app)

    /** Keeps what the server took of a row (its page or changes token) for the link's next sync. */
    @JvmStatic
    fun updateReadingValue(linkedId: String, rowType: Int, value: String?, source: FlowsheetReadingExternalSource) {
        // A null value leaves the token saved before in place.
        value?.let { Preferences.putString(GoogleFitPageState.pageTokenKey(linkedId, rowType), it) }
    }

    /**
     * Tells that the source is linked for the user but this phone no longer syncs it (its sync job is gone):
     * positive reconnects, negative disconnects.
     */
    @JvmStatic
    fun showJobSchedulerDialog(context: Context, source: FlowsheetReadingExternalSource, callback: DialogFactory.DialogCallback) {
        showSyncStoppedDialog(context, source, R.string.wp_health_links_reconnect_button, R.string.wp_health_links_disconnect_button, callback)
    }

    /** The same question with the answers the other way round: positive disconnects, negative reconnects. */
    @JvmStatic
    fun showDisconnectDialog(context: Context?, source: FlowsheetReadingExternalSource, callback: DialogFactory.DialogCallback) {
        // A null context shows nothing and never calls the callback.
        context ?: return
        showSyncStoppedDialog(context, source, R.string.wp_health_links_disconnect_button, R.string.wp_health_links_reconnect_button, callback)
    }

    private fun showSyncStoppedDialog(context: Context, source: FlowsheetReadingExternalSource, positive: Int, negative: Int, callback: DialogFactory.DialogCallback) {
        // Every source other than HEALTH_CONNECT is named as Google Fit.
        val sourceName = context.getString(if (source == FlowsheetReadingExternalSource.HEALTH_CONNECT) R.string.wp_health_connect_name else R.string.wp_google_fit_name)
        DialogFactory.showConfirmation(context, null, context.getString(R.string.wp_health_links_sync_stopped_message, sourceName),
            context.getString(positive), context.getString(negative), callback)
    }

    /** The key of the setting that holds who (organization id and account id) this phone syncs the source for. */
    @JvmStatic
    fun getLinkedUserKey(source: FlowsheetReadingExternalSource): String =
        "epic.mychart.android.library.trackmyhealth#KEY_${source.name}_LINKED_USER"
}
