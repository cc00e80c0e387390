/*
 * Reads health records from Health Connect, converts them into flowsheet readings, and keeps the
 * permission, background-access and onboarding state that decides when reading can happen.
 * fetchLinkedHealthData drives the data path. For each row type it either pages through records
 * over a day window (fetchAllPages) or replays changes since a stored token (fetchChanges). It
 * then passes the records to convertRecords or, for cumulative metrics, re-aggregates them per
 * local day through fetchAggregatesByDay and convertAggregates. Changes tokens go back through the
 * caller's tokenMap, and status, card-dismissal and onboarding flags live in Preferences and
 * AppPreferences under fixed keys that the getters and setters here share. Every public function
 * except isBeforeAndroid14 is @JvmStatic, so Java callers can reach it without an instance.
 */
package epic.mychart.android.library.externalaccounts.healthconnect

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.RemoteException
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResultGroupedByPeriod
import androidx.health.connect.client.changes.UpsertionChange
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalBodyTemperatureRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.FloorsClimbedRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.WheelchairPushesRecord
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.BloodGlucose
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Temperature
import androidx.health.connect.client.units.Volume
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.lifecycleScope
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2024
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.utilities.guard
import epic.mychart.android.library.R
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.externalaccounts.googlefit.GoogleFitHelper
import epic.mychart.android.library.externalaccounts.shared.enums.FlowsheetReadingUnit
import epic.mychart.android.library.externalaccounts.shared.healthdata.ExternalReadingSyncTask
import epic.mychart.android.library.externalaccounts.shared.healthdata.HealthDataSyncScheduler
import epic.mychart.android.library.externalaccounts.shared.models.NewFlowsheetReading
import epic.mychart.android.library.externalaccounts.shared.supportclasses.ExternalAccountCache
import epic.mychart.android.library.externalaccounts.shared.supportclasses.HealthReadingMapper
import epic.mychart.android.library.general.PersonProvider
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource
import epic.mychart.android.library.trackmyhealth.enums.MetadataValues
import epic.mychart.android.library.trackmyhealth.supportclasses.FlowsheetHelper
import epic.mychart.android.library.utilities.AppPreferences
import epic.mychart.android.library.utilities.DateUtil
import epic.mychart.android.library.utilities.NotificationUtil
import epic.mychart.android.library.utilities.Preferences
import epic.mychart.android.library.utilities.UnitConversionUtils
import java.io.IOException
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.Period
import java.time.ZoneId
import java.util.Calendar
import java.util.Date
import kotlin.math.max
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Shared Health Connect utilities.
 *
 * Provides SDK status checking, permission requests, background access handling, data fetching
 * and conversion, error reporting, and user preference checks.
 */
class HealthConnectUtils {

    /**
     * Result of getSdkStatus. UNINSTALLED comes from the client's provider-update-required code.
     * UPDATE_REQUIRED means the SDK is available but background reading is not. AVAILABLE needs
     * both. Any other client code gives UNAVAILABLE, and isHealthConnectEnabled rejects only that
     * last value.
     */
    enum class HealthConnectSdkStatus {
        UNAVAILABLE,
        UNINSTALLED,
        UPDATE_REQUIRED,
        AVAILABLE
    }

    /**
     * Holds every function and no properties, so all state between calls lives in the preference
     * stores, the caller's tokenMap and the helper classes it calls.
     */
    companion object {

        // ── SDK Status ──────────────────────────────────────────────────────────

        @JvmStatic
        fun getSdkStatus(context: Context): HealthConnectSdkStatus {
            // A bare SDK_AVAILABLE is not enough for AVAILABLE: the background-read feature must
            // also be available. So a device with the SDK but without that feature reports
            // UPDATE_REQUIRED. Because isHealthConnectEnabled only rejects UNAVAILABLE, both
            // UNINSTALLED and UPDATE_REQUIRED still count as enabled there.
            return when (HealthConnectClient.getSdkStatus(context)) {
                HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> HealthConnectSdkStatus.UNINSTALLED
                HealthConnectClient.SDK_AVAILABLE -> {
                    // getOrCreate is only reached after SDK_AVAILABLE, so no client is built when
                    // the provider is missing or needs an update.
                    return if (isFeatureSupported(HealthConnectClient.getOrCreate(context))){
                        HealthConnectSdkStatus.AVAILABLE
                    } else HealthConnectSdkStatus.UPDATE_REQUIRED
                }
                else -> HealthConnectSdkStatus.UNAVAILABLE
            }
        }

        /**
         * Picks the external source to read from: the selected one if there is one, otherwise
         * Google Fit unless it is not linked and Health Connect is enabled.
         */
        @JvmStatic
        fun getExternalSource(
            context: Context,
            scheduler: HealthDataSyncScheduler? = null
        ): FlowsheetReadingExternalSource {
            // A scheduler is constructed from the context only when the caller passes none;
            // callers that already hold one can pass it to avoid building another.
            val syncScheduler = scheduler ?: HealthDataSyncScheduler(context)
            var source: FlowsheetReadingExternalSource
            // When the current user has a sync job, its source wins outright, even if that source
            // is no longer linked or enabled.
            if (syncScheduler.isSyncForCurrentUser()) {
                // The source of the current user's sync job is the selected one.
                source = syncScheduler.getCurrentExternalSource()
            } else {
                // With no sync job, Google Fit is the default, and Health Connect replaces it only
                // when Google Fit is not linked and isHealthConnectEnabled holds. Example: Google
                // Fit unlinked, preference on, service available and SDK not UNAVAILABLE gives
                // HEALTH_CONNECT. Google Fit linked gives GOOGLE_FIT whatever the Health Connect
                // state is.
                source = FlowsheetReadingExternalSource.GOOGLE_FIT
                if (!syncScheduler.isLinkedForSource(source) && isHealthConnectEnabled(context)) {
                    source = FlowsheetReadingExternalSource.HEALTH_CONNECT
                }
            }
            return source
        }

        /**
         * Any source other than HEALTH_CONNECT, null included, is named with the Google Fit string
         * resource, so a new enum value would show that name.
         */
        @JvmStatic
        fun getSourceName(context: Context, source: FlowsheetReadingExternalSource?): String {
            return if (source == FlowsheetReadingExternalSource.HEALTH_CONNECT) {
                context.getString(R.string.wp_health_connect_name)
            } else {
                context.getString(R.string.wp_google_fit_name)
            }
        }

        // ── Permissions & Background Access ─────────────────────────────────────

        /**
         * Checks background read access when Health Connect is available and resets the
         * stored status if it is not granted.
         * @param activity The calling activity.
         * @param useAppPreferences Whether the status is stored in the app preferences.
         */
        @JvmStatic
        fun refreshBackgroundAccessStatus(activity: ComponentActivity, useAppPreferences: Boolean) {

            // guard gives non-null when the condition is false, so this returns early unless the
            // SDK status is AVAILABLE.
            if (guard(getSdkStatus(activity) == HealthConnectSdkStatus.AVAILABLE) != null) {
                return
            }

            // The permission query is a suspend call, so it runs in the activity's lifecycle scope
            // and is cancelled with that lifecycle. Only a missing background permission writes
            // anything, and it resets the status to UNKNOWN. A granted permission leaves whatever
            // status was stored unchanged.
            activity.lifecycle.coroutineScope.launch {
                if (!checkBackgroundPermission(activity)) {
                    storeBackgroundAccessStatus(
                        IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus.UNKNOWN,
                        useAppPreferences
                    )
                }
            }
        }

            /**
             * Launches the background permission request when the device supports background reads.
             */
            @JvmStatic
            fun launchBackgroundRequest(
                client: HealthConnectClient,
                fragment: Fragment,
                launcher: ActivityResultLauncher<Set<String>>,
                callback: ActivityResultCallback<Set<String>>
            ) {
                    // On a device without background reads this returns before touching the
                    // launcher or the callback, so the caller receives no result at all in that
                    // case.
                    if (guard(isFeatureSupported(client)) != null) {
                        return
                    }
                    fragment.lifecycleScope.launch {
                        val granted = client.permissionController.getGrantedPermissions()
                        // If background access is already granted, the callback gets the full
                        // granted set directly and no system dialog appears. Otherwise only the
                        // background permission is requested, and the outcome arrives through the
                        // launcher rather than through this callback.
                        if (granted.contains("android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND")) {
                            callback.onActivityResult(granted)
                        } else {
                            launcher.launch(setOf("android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"))
                        }
                    }
                }

            @JvmStatic
            fun setBackgroundAccessStatus(status: IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus) {
                // Always takes the putInt path of storeBackgroundAccessStatus, never setAppInt.
                // This matches the getInt read in getBackgroundAccessStatus.
                storeBackgroundAccessStatus(status, false)
            }

            @JvmStatic
            fun requestHealthPermissions(
                dataTypes: Set<Int>,
                client: HealthConnectClient,
                fragment: Fragment,
                launcher: ActivityResultLauncher<Set<String>>,
                callback: ActivityResultCallback<Set<String>>
            ) {
                // Row types with no record class are skipped. If every type is unmapped the set is
                // empty, containsAll is then trivially true, and the callback gets the granted set
                // without any dialog.
                val permissionsToRequest = HashSet<String>()
                dataTypes.forEach { dataType ->
                    val recordClass = HealthReadingMapper.getRecordClass(dataType)
                    if (recordClass != null)
                    {
                        permissionsToRequest.add(HealthPermission.getReadPermission(recordClass))
                    }
                }
                fragment.lifecycleScope.launch {
                    val granted = client.permissionController.getGrantedPermissions()
                    // The launcher is used only while the fragment is still attached and some
                    // permission is missing. A detached fragment falls through to the callback
                    // even when permissions are missing, so the callback must check the set it
                    // receives rather than assume every requested permission is in it.
                    if (fragment.isAdded && !granted.containsAll(permissionsToRequest)) {
                        launcher.launch(permissionsToRequest)
                    } else {
                        callback.onActivityResult(granted)
                    }
                }
            }

            @JvmStatic
            fun setBackgroundCardDismissed(dismissed: Boolean) {
                // Read back by isBackgroundCardDismissed, and set to false again by
                // resetBackgroundAccessStatus.
                Preferences.putBoolean("epic.mychart.android.library.healthlinks#BACKGROUND_ACCESS_CARD_DISMISSED", dismissed)
            }

            @JvmStatic
            fun isBackgroundCardDismissed(): Boolean {
                // Reads the same key that setBackgroundCardDismissed writes.
                return Preferences.isEnabled(
                    "epic.mychart.android.library.healthlinks#BACKGROUND_ACCESS_CARD_DISMISSED")
            }

            /**
             * Keeps the row types that can be read from Health Connect.
             */
            @JvmStatic
            fun filterRowTypes(context: Context, rowTypes: IntArray): IntArray {
                // isHealthConnectEnabled is evaluated inside the lambda for each row type; when it
                // is false, every row is dropped and an empty array comes back. Example: one
                // mapped and one unmapped row type with Health Connect enabled returns only the
                // mapped one, in its original order.
                return rowTypes.filter { rowType ->
                    HealthReadingMapper.getRecordClass(rowType) != null && isHealthConnectEnabled(context)
                }.toIntArray()
            }

            // ── Status & Enabled Checks ─────────────────────────────────────────────

            @JvmStatic
            fun getBackgroundAccessStatus(): IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus {
                // Falls back to UNKNOWN's int value when nothing is stored under the key, and
                // getEnum turns the stored int back into the enum.
                val statusValue = Preferences.getInt(
                    "epic.mychart.android.library.healthlinks#BACKGROUND_ACCESS_STATUS",
                    IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus.UNKNOWN.value
                )
                return IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus.getEnum(statusValue)
            }

            @JvmStatic
            fun isHealthConnectEnabled(context: Context?): Boolean {
                // A null context counts as disabled before any preference, service or SDK lookup
                // is made.
                if (context == null) return false
                // The user preference defaults to true when it was never written, so Health
                // Connect is on unless someone turned it off.
                val prefEnabled = Preferences.getBoolean(MyChartManager.sPrefKeyHealthConnect, true)
                val serviceAvailable = PersonProvider.isServiceAvailable(EpicServicesAvailable2024.HEALTH_CONNECT)
                val sdkStatusAvailable = getSdkStatus(context) !=
                        HealthConnectSdkStatus.UNAVAILABLE

                // All three must hold: the preference, the PersonProvider service flag, and an SDK
                // status other than UNAVAILABLE.
                return prefEnabled && serviceAvailable && sdkStatusAvailable
            }

            /** Opens Health Connect's own settings. */
            @JvmStatic
            fun createSettingsIntent(): Intent = Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS)

            /**
             * Asks Health Connect for the read permissions of the rows the Health Connect account syncs (and of
             * workouts when [hasWorkoutStatus]); the rows granted are added to the sync job.
             */
            @JvmStatic
            fun requestPermissions(activity: ComponentActivity, hasWorkoutStatus: Boolean) {
                // With no cached Health Connect account the row list is empty, so the request
                // holds only ExerciseSessionRecord's permission when hasWorkoutStatus is true, and
                // nothing otherwise. Row ids without a record class are dropped by mapNotNull.
                val rows: IntArray = ExternalAccountCache.getAccountForSource(FlowsheetReadingExternalSource.HEALTH_CONNECT)?.getRowIds() ?: IntArray(0)
                val permissions: MutableSet<KClass<out Record>> = rows.toList().mapNotNull { row -> HealthReadingMapper.getRecordClass(row) }.toMutableSet()
                if (hasWorkoutStatus) permissions.add(ExerciseSessionRecord::class)
                val scheduler = HealthDataSyncScheduler(activity)
                // The key-based register overload takes no lifecycle owner, so this can run at any
                // point in the activity's life. The contract's granted set goes straight to the
                // scheduler's onPermissionsGranted.
                activity.activityResultRegistry.register("epic.mychart.android.library.healthconnect#PERMISSIONS",
                    PermissionController.createRequestPermissionResultContract()) { granted -> scheduler.onPermissionsGranted(granted) }
                    .launch(permissions.map { recordClass -> HealthPermission.getReadPermission(recordClass) }.toSet())
            }

            /** Records whether the Health Connect prompt (the onboarding) was already shown: [shouldShowOnboarding] reads it. */
            @JvmStatic
            fun setPromptShown(shown: Boolean) {
                // Stores "1" when shown and null otherwise. shouldShowOnboarding compares against
                // "1" exactly, so passing false lets the prompt show again.
                AppPreferences.putString(if (shown) "1" else null, "epic.mychart.android.library.healthlinks#ONBOARDING_COMPLETE", false)
            }

            @JvmStatic
            fun getPlayStoreIntent(): Intent {
                // View intent on the market scheme for the Health Connect app's package id.
                return Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.google.android.apps.healthdata")
                )
            }

            @JvmStatic
            fun shouldShowOnboarding(context: Context): Boolean {
                // The checks run in order: Health Connect disabled, then onboarding marked
                // complete, then an active snooze. Each of them hides the prompt, and passing all
                // three shows it.
                if (!isHealthConnectEnabled(context)) return false
                val isComplete = AppPreferences.getString(
                    "epic.mychart.android.library.healthlinks#ONBOARDING_COMPLETE", false)
                if (isComplete == "1") return false

                // The snooze date is stored as a string in the SERVER format. When it parses to
                // null, nothing holds the prompt back.
                val snoozeDate = DateUtil.parseDate(
                    AppPreferences.getString("epic.mychart.android.library.healthlinks#SNOOZE_DATE", false),
                    DateUtil.DateFormatType.SERVER)
                // A snooze date equal to or later than now hides the prompt. Example: a snooze for
                // tomorrow returns false, and one for yesterday returns true.
                return !(snoozeDate != null && snoozeDate >= Date())
            }

            // ── Background Access Logic ─────────────────────────────────────────────

            /**
             * Resets the background access card dismissal and a declined disclosure status.
             */
            @JvmStatic
            fun resetBackgroundAccessStatus() {
                // The card dismissal is always cleared. Only a PROMINENT_DISCLOSURE_DECLINED
                // status is moved back to UNKNOWN, and every other status is kept.
                setBackgroundCardDismissed(false)
                if (getBackgroundAccessStatus() == IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus.PROMINENT_DISCLOSURE_DECLINED) {
                    setBackgroundAccessStatus(IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus.UNKNOWN)
                }
            }

            /** True if SDK is below Android 14 (Upside Down Cake). */
            fun isBeforeAndroid14(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE


            // ── Data Fetching & Conversion ──────────────────────────────────────────

            /**
             * Fetches health data for the given row types from a linked Health Connect account.
             * Returns the readings per row type; the latest reading time per row type is kept as its
             * temporary reading time. Java calls it as fetchReadings.
             *
             * @param orgId           Organization ID.
             * @param linkId          ID of the linked account.
             * @param daysToSync      Number of days to sync.
             * @param isManualEntry   Whether these are manual entries.
             * @param dataTypes       Row type IDs to fetch.
             * @param unitMap         Maps row type IDs to unit names.
             * @param client          Health Connect client used to read data.
             * @param tokenMap        Receives changes tokens keyed by row type.
             */
            @JvmStatic
            @JvmName("fetchReadings")
            fun fetchLinkedHealthData(
                context: Context?,
                orgId: String,
                linkId: String,
                daysToSync: Int,
                isManualEntry: Boolean,
                dataTypes: IntArray,
                unitMap: Map<Int, *>,
                client: HealthConnectClient,
                tokenMap: HashMap<Int, String>
            ): Map<*, *> {
                // Holds the latest reading time per row type. It only feeds
                // saveTemporaryReadingTime below and is not part of the return value.
                val result = LinkedHashMap<Int, Long>()
                val allReadings = ArrayList<NewFlowsheetReading>()
                // Row types that HealthConnectRevoker lists for this link ignore their stored
                // token, which forces a full window read for them below.
                val rowTypesToClear = HealthConnectRevoker.getRowTypesToClear(linkId, dataTypes)
                // runBlocking on the IO dispatcher blocks the calling thread until every row type
                // has finished, so callers must not be on the main thread.
                runBlocking(Dispatchers.IO) {
                    for (rowType in dataTypes) {
                        // Row types with no Health Connect record class are skipped and get no
                        // result entry and no saved time.
                        val recordClass = HealthReadingMapper.getRecordClass(rowType) ?: continue
                        // The unit name may be missing from the map; resolveUnit then works from
                        // the row type and the null value.
                        val unitStr = unitMap[rowType] as String?
                        val lastReadTime = ExternalReadingSyncTask.getLastReadingTime(linkId, rowType)
                        // Without a token the row type is read over the daysToSync window, from
                        // after its last reading sent, and a fresh token is stored; with one, only
                        // the changes since that token are read.
                        val changesToken = if (rowTypesToClear.containsKey(rowType)) null else tokenMap[rowType]
                        val records = if (changesToken != null) {
                            try {
                                // fetchChanges also writes the next token into tokenMap for this
                                // row type once it reaches the last page of changes.
                                fetchChanges(recordClass, rowType, client, changesToken, tokenMap)
                            } catch (e: Exception) {
                                // Any exception is reported and turned into null, and the elvis
                                // below turns that null into skipping this row type. So one
                                // failing type does not stop the others, and its saved time is not
                                // updated.
                                handleSyncError(context, e, linkId, rowType, orgId)
                            }
                        } else {
                            try {
                                // A first or forced read pages through records, and it stores a
                                // new token only when the last page held records.
                                fetchAllPages(daysToSync, lastReadTime, recordClass, rowType, client, tokenMap)
                            } catch (e: Exception) {
                                handleReadError(context, e, linkId, rowType, orgId)
                            }
                        } ?: continue
                        // The entry is the latest reading time, or the stored last reading time if
                        // no record is newer; converted readings go into allReadings. Cumulative rows
                        // become one reading per day.
                        val metric = HealthReadingMapper.getAggregateMetric(rowType)
                        // Row types with an aggregate metric (the cumulative ones) do not use the
                        // raw record values. The records only pick which local days to
                        // re-aggregate. Example: three step records ending on two local days give
                        // two daily aggregates and two readings.
                        if (metric != null) {
                            result[rowType] = convertAggregates(fetchAggregatesByDay(records, metric, client),
                                metric, recordClass, rowType, unitStr, allReadings, lastReadTime, isManualEntry)
                        } else {
                            result[rowType] = convertRecords(records, rowType, unitStr, allReadings,
                                lastReadTime, isManualEntry)
                        }
                        // Saved even when nothing new was found; the value is then lastReadTime
                        // unchanged.
                        ExternalReadingSyncTask.saveTemporaryReadingTime(linkId, rowType, result.getValue(rowType))
                    }
                }

                // Readings are grouped by each reading's typeCode, and a code that produced no
                // readings has no key at all.
                return allReadings.groupBy { it.typeCode }
            }

            // ── Error Handling ──────────────────────────────────────────────────────

            private fun reportException(
                context: Context?, e: Exception,
                linkId: String, rowType: Int, orgId: String
            ) {
                // Without a context nothing is reported, and an exception outside the four listed
                // types is dropped without any handling.
                if (context == null) return
                when (e) {
                    is IllegalStateException ->
                        GoogleFitHelper.handleSyncException(context, rowType, e, linkId)
                    is IOException ->
                        GoogleFitHelper.handleIOException(context, e, linkId)
                    is RemoteException ->
                        GoogleFitHelper.handleSyncException(context, rowType, e, linkId)
                    is SecurityException -> {
                        // A SecurityException raises the notification only when every condition
                        // holds: the device is below Android 14, the last reading sent is more
                        // than 90 days old, and this org and row type have no flag set yet. Every
                        // other case goes to the general sync handler. Example: Android 13, last
                        // reading 120 days ago, no flag set gives the notification and sets the
                        // flag, and a later failure goes to handleSyncException.
                        val lastRead = ExternalReadingSyncTask
                            .getLastReadingTime(linkId, rowType)
                        val ninetyDaysAgo = Calendar.getInstance().apply {
                            add(Calendar.DAY_OF_MONTH, -90)
                        }.time
                        // lastRead is epoch milliseconds, so a value of 0 dates to 1970 and counts
                        // as older than 90 days.
                        val olderThanNinetyDays = Date(lastRead).before(ninetyDaysAgo)
                        val dismissalKey = buildSecurityNotificationKey(orgId, rowType)

                        if (isBeforeAndroid14() && olderThanNinetyDays
                            && !Preferences.isEnabled(dismissalKey)
                        ) {
                            NotificationUtil.showHealthConnectSyncError(
                                context, rowType, linkId)
                            // Setting the flag after the notification is what stops repeats for
                            // this org and row type; nothing in this code clears it.
                            Preferences.putBoolean(dismissalKey, true)
                        } else {
                            GoogleFitHelper.handleSyncException(context, rowType, e, linkId)
                        }
                    }
                }
            }

            // ── Internal: Error Reporting Helpers ───────────────────────────────────

            private fun buildSecurityNotificationKey(orgId: String, rowType: Int): String {
                // Joins the org id, a fixed label and the row type with no separator. Example: org
                // "A1" and row 5 give "A1HealthConnectSecurityExceptionNotification5".
                return "${orgId}HealthConnectSecurityExceptionNotification${rowType}"
            }

            private fun handleSyncError(
                context: Context?, e: Exception, linkId: String,
                rowType: Int, orgId: String
            ): List<Record>? {
                // Returns null typed as List<Record>? so that it fits the try/catch expression in
                // fetchLinkedHealthData; handleReadError does the same for the full-read path.
                reportException(context, e, linkId, rowType, orgId)
                return null
            }

            private fun handleReadError(
                context: Context?, e: Exception, linkId: String,
                rowType: Int, orgId: String
            ): List<Record>? {
                reportException(context, e, linkId, rowType, orgId)
                return null
            }

            // ── Internal: Data Conversion ───────────────────────────────────────────

            /**
             * Converts raw Health Connect records into [NewFlowsheetReading] objects.
             * Returns the time of latest reading.
             */
            private fun convertRecords(
                records: List<Record>,
                rowType: Int,
                unitStr: String?,
                allReadings: MutableList<NewFlowsheetReading>,
                lastReadTime: Long,
                isManualEntry: Boolean
            ): Long {
                // newTime starts at lastReadTime and only ever rises through max, so the result is
                // never earlier than the stored time, even if a change replay returns older
                // records.
                var newTime = lastReadTime
                for (record in records) {
                    var value: Double? = null
                    // The default of now is never used for a reading, because every branch that
                    // sets value also sets instant.
                    var instant: Instant = Instant.now()
                    val recordStrictMetadata = HashMap<MetadataValues.StrictMetadataKey, Any>()
                    // The unit depends only on the row type and unitStr, so every record of one
                    // row type resolves to the same unit.
                    val unit = HealthReadingMapper.resolveUnit(
                        rowType, unitStr, FlowsheetReadingExternalSource.HEALTH_CONNECT
                    )
                    // Classes are matched exactly with record::class. A record of any class
                    // without a branch leaves value null and produces no reading.
                    when (record::class) {
                        HeightRecord::class -> {
                            val height = record as HeightRecord
                            instant = height.time
                            // Height falls back to inches when no unit resolves; the other
                            // converters have no fallback and return null instead.
                            value = convertLength(
                                height.height, unit, FlowsheetReadingUnit.Inch)
                        }

                        WeightRecord::class -> {
                            val weight = record as WeightRecord
                            instant = weight.time
                            // convertMass returns null for a null or non-mass unit, and such a
                            // weight record then produces no reading.
                            value = convertMass(
                                weight.weight, unit)
                        }

                        LeanBodyMassRecord::class -> {
                            val mass = record as LeanBodyMassRecord
                            instant = mass.time
                            value = convertMass(
                                mass.mass, unit)
                        }

                        BodyFatRecord::class -> {
                            val fat = record as BodyFatRecord
                            instant = fat.time
                            value = fat.percentage.value
                        }

                        // One heart rate record holds many samples. Each sample becomes its own
                        // reading in beats per minute at the sample's time, whatever unit was
                        // resolved. value stays null so the shared step below adds nothing more
                        // for this record.
                        HeartRateRecord::class -> {
                            val hr = record as HeartRateRecord
                            for (sample in hr.samples) {
                                val hrTime = sample.time.toEpochMilli()
                                val reading = NewFlowsheetReading
                                    .createNumericReading(
                                        sample.beatsPerMinute.toDouble(),
                                        FlowsheetReadingExternalSource.HEALTH_CONNECT,
                                        rowType, FlowsheetReadingUnit.BeatsPerMinute, hrTime,
                                        wifiOnly = isManualEntry
                                    )
                                reading.applyMetadata(hr.metadata)
                                allReadings.add(reading)
                                newTime = max(newTime, hrTime)
                            }
                            value = null
                        }

                        BodyTemperatureRecord::class -> {
                            val temp = record as BodyTemperatureRecord
                            instant = temp.time
                            value = convertTemperature(
                                temp.temperature, unit)
                        }

                        BloodPressureRecord::class -> {
                            val bp = record as BloodPressureRecord
                            val bpTime = bp.time.toEpochMilli()
                            val source = FlowsheetReadingExternalSource.HEALTH_CONNECT
                            // Row 32105 gets one combined string reading. Any other row type
                            // holding blood pressure records gets two numeric readings, under row
                            // types 32007 and 32008, whatever rowType was requested.
                            if (rowType == 32105) {
                                // Create a single string reading for blood pressure
                                val bpString = FlowsheetHelper.getCombinedBloodPressureString(
                                    bp.systolic.inMillimetersOfMercury, bp.diastolic.inMillimetersOfMercury
                                )
                                val reading = NewFlowsheetReading.createStringReading(
                                    bpString, source,
                                    32105,
                                    FlowsheetReadingUnit.MillimetersOfMercury,
                                    Date(bpTime),
                                    wifiOnly = isManualEntry)
                                reading.applyMetadata(bp.metadata)
                                allReadings.add(reading)
                            } else {
                                // Create individual numeric readings for systolic and diastolic
                                val systolicReading = NewFlowsheetReading
                                    .createNumericReading(
                                        bp.systolic.inMillimetersOfMercury, source,
                                        32007,
                                        FlowsheetReadingUnit.MillimetersOfMercury,
                                        bpTime, wifiOnly = isManualEntry)
                                systolicReading.applyMetadata(bp.metadata)
                                allReadings.add(systolicReading)

                                val diastolicReading = NewFlowsheetReading
                                    .createNumericReading(
                                        bp.diastolic.inMillimetersOfMercury, source,
                                        32008,
                                        FlowsheetReadingUnit.MillimetersOfMercury,
                                        bpTime, wifiOnly = isManualEntry)
                                diastolicReading.applyMetadata(bp.metadata)
                                allReadings.add(diastolicReading)
                            }
                            // newTime advances once per record, not once per reading, and the
                            // shared step below is skipped because value is null.
                            newTime = max(newTime, bpTime)
                            value = null
                        }

                        RespiratoryRateRecord::class -> {
                            val rr = record as RespiratoryRateRecord
                            instant = rr.time
                            value = rr.rate
                        }

                        OxygenSaturationRecord::class -> {
                            val spo2 = record as OxygenSaturationRecord
                            instant = spo2.time
                            value = spo2.percentage.value
                        }

                        BloodGlucoseRecord::class -> {
                            val bg = record as BloodGlucoseRecord
                            instant = bg.time
                            value = convertGlucose(
                                bg.level, unit)
                            // Meal relation values 2, 3 and 4 become strict metadata as Fasting,
                            // Preprandial and Postprandial; any other value adds none.
                            val mealTime = when (bg.relationToMeal) {
                                2 -> MetadataValues.BloodGlucoseMealTime.Fasting.toString()
                                3 -> MetadataValues.BloodGlucoseMealTime.Preprandial.toString()
                                4 -> MetadataValues.BloodGlucoseMealTime.Postprandial.toString()
                                else -> null
                            }
                            if (mealTime != null) recordStrictMetadata[MetadataValues.StrictMetadataKey.BloodGlucoseMealTime] = mealTime
                        }

                        ActiveCaloriesBurnedRecord::class -> {
                            val cal = record as ActiveCaloriesBurnedRecord
                            // Interval records (active calories, floors, nutrition, hydration) are
                            // dated by their end time, and point records by their own time.
                            instant = cal.endTime
                            value = convertEnergy(
                                cal.energy, unit)
                        }

                        FloorsClimbedRecord::class -> {
                            val floors = record as FloorsClimbedRecord
                            instant = floors.endTime
                            value = floors.floors
                        }

                        NutritionRecord::class -> {
                            val food = record as NutritionRecord
                            instant = food.endTime
                            // Picks the nutrient named by the row type. A record that lacks that
                            // nutrient gives null and no reading.
                            value = convertNutrition(
                                food, rowType, unit)
                        }

                        RestingHeartRateRecord::class -> {
                            val rhr = record as RestingHeartRateRecord
                            instant = rhr.time
                            value = rhr.beatsPerMinute.toDouble()
                        }

                        Vo2MaxRecord::class -> {
                            val vo2 = record as Vo2MaxRecord
                            instant = vo2.time
                            value = vo2.vo2MillilitersPerMinuteKilogram
                            // Measurement methods 3 and 4 both map to MaxExercise, and values
                            // without a mapping add no metadata.
                            val vo2MaxTestType = when(vo2.measurementMethod) {
                                2 -> MetadataValues.VO2MaxTestType.PredictionNonExercise
                                3,4 -> MetadataValues.VO2MaxTestType.MaxExercise
                                5 -> MetadataValues.VO2MaxTestType.PredictionSubMaxExercise
                                else -> null
                            }
                            if (vo2MaxTestType != null) recordStrictMetadata[MetadataValues.StrictMetadataKey.VO2MaxTestType] = vo2MaxTestType.toString()
                        }

                        BasalBodyTemperatureRecord::class -> {
                            val bodyTemp = record as BasalBodyTemperatureRecord
                            instant = bodyTemp.time
                            value = convertTemperature(
                                bodyTemp.temperature, unit)
                        }

                        HydrationRecord::class -> {
                            val hydration = record as HydrationRecord
                            instant = hydration.endTime
                            value = convertVolume(hydration.volume, unit)
                        }

                        HeartRateVariabilityRmssdRecord::class -> {
                            val hrv = record as HeartRateVariabilityRmssdRecord
                            instant = hrv.time
                            value = hrv.heartRateVariabilityMillis
                        }
                    }
                    // Every numeric branch above shares this step: strict metadata is added first,
                    // then the record's own metadata through applyMetadata.
                    if (value != null) {
                        val valueTime = instant.toEpochMilli()
                        val reading = NewFlowsheetReading
                            .createNumericReading(
                                value, FlowsheetReadingExternalSource.HEALTH_CONNECT,
                                rowType, unit, valueTime, wifiOnly = isManualEntry)

                        reading.putAllStrictMetadata(recordStrictMetadata)

                        reading.applyMetadata(record.metadata)
                        allReadings.add(reading)
                        newTime = max(newTime, valueTime)
                    }
                }
                return newTime
            }

            private fun convertAggregates(
                records: List<AggregationResultGroupedByPeriod>,
                metric: AggregateMetric<*>,
                recordClass: KClass<out Record>,
                rowType: Int,
                unitStr: String?,
                allReadings: MutableList<NewFlowsheetReading>,
                lastReadTime: Long,
                isManualEntry: Boolean
            ): Long {
                // Each daily group gives at most one reading. Its time is the group's local start
                // converted with the system zone, so newTime ends up at the latest day's local
                // midnight, not at the end of that day's last record.
                var newTime = lastReadTime
                for (record in records) {
                    var value: Double? = null
                    val aggregate = record.result
                    // The unit depends only on the row type and unitStr, so every daily group of
                    // one row type gets the same unit.
                    val unit = HealthReadingMapper.resolveUnit(
                        rowType, unitStr, FlowsheetReadingExternalSource.HEALTH_CONNECT
                    )
                    // The value type depends on the record class. Steps and wheelchair pushes are
                    // Long counts, distance is a Length (miles when no unit resolves), and
                    // exercise is a Duration in whole minutes. A type mismatch, a missing metric
                    // or any other class gives null and no reading. Example: a Duration of 95
                    // minutes 40 seconds becomes 95.0.
                    if (recordClass == StepsRecord::class) {
                        value = (aggregate[metric] as? Long)?.toDouble()
                    } else if (recordClass == DistanceRecord::class) {
                        value = (aggregate[metric] as? Length)?.let {
                            convertLength(
                                it, unit, FlowsheetReadingUnit.Mile)
                        }
                    } else if (recordClass == ExerciseSessionRecord::class) {
                        value = (aggregate[metric] as? Duration)?.toMinutes()?.toDouble()
                    } else if (recordClass == WheelchairPushesRecord::class) {
                        value = (aggregate[metric] as? Long)?.toDouble()
                    }

                    if (value != null){
                        // Set the reading date to the start of the aggregate period
                        val statTime = record.startTime
                            .atZone(ZoneId.systemDefault()).toInstant()
                            .toEpochMilli()
                        // The extra true argument is passed for aggregate readings only;
                        // convertRecords never passes it.
                        allReadings.add(
                            NewFlowsheetReading
                                .createNumericReading(
                                    value, FlowsheetReadingExternalSource.HEALTH_CONNECT,
                                    rowType, unit, statTime, true, wifiOnly = isManualEntry))
                        newTime = max(newTime, statTime)

                    }
                }
                return newTime
            }

            /**
             * Row types 32026 to 32063 read a nutrient mass, except 32035 which reads energy.
             */
            private fun convertNutrition(
                food: NutritionRecord,
                rowType: Int,
                unit: FlowsheetReadingUnit?
            ): Double? {
                // Row 32035 reads energy through convertEnergy and its units. Every other row type
                // reads a Mass, and only a microgram, milligram or gram unit gives a value.
                if (rowType == 32035) {
                    val energy = food.energy
                    return if (energy != null) convertEnergy(energy, unit) else null
                }
                // A row type outside the list, or a nutrient the record does not carry, leaves
                // mass null, so the result is null.
                val mass: Mass? = when (rowType) {
                    32026 -> food.totalFat
                    32027 -> food.polyunsaturatedFat
                    32028 -> food.monounsaturatedFat
                    32029 -> food.saturatedFat
                    32030 -> food.cholesterol
                    32031 -> food.sodium
                    32032 -> food.totalCarbohydrate
                    32033 -> food.dietaryFiber
                    32034 -> food.sugar
                    32036 -> food.protein
                    32037 -> food.vitaminA
                    32038 -> food.thiamin
                    32039 -> food.riboflavin
                    32040 -> food.niacin
                    32041 -> food.pantothenicAcid
                    32042 -> food.vitaminB6
                    32043 -> food.biotin
                    32044 -> food.folicAcid
                    32045 -> food.vitaminB12
                    32046 -> food.vitaminC
                    32047 -> food.vitaminD
                    32048 -> food.vitaminE
                    32049 -> food.vitaminK
                    32050 -> food.calcium
                    32051 -> food.iron
                    32052 -> food.phosphorus
                    32053 -> food.iodine
                    32054 -> food.magnesium
                    32055 -> food.zinc
                    32056 -> food.selenium
                    32057 -> food.copper
                    32058 -> food.manganese
                    32059 -> food.chromium
                    32060 -> food.molybdenum
                    32061 -> food.chloride
                    32062 -> food.potassium
                    32063 -> food.caffeine
                    else -> null
                }
                // Example: 0.5 g of sodium with unit Milligram gives 500.0. With Kilogram it gives
                // null here, even though convertMass accepts that unit.
                return when (unit) {
                    FlowsheetReadingUnit.Microgram -> mass?.inMicrograms
                    FlowsheetReadingUnit.Milligram -> mass?.inMilligrams
                    FlowsheetReadingUnit.Gram -> mass?.inGrams
                    else -> null
                }
            }

            private fun convertGlucose(glucose: BloodGlucose, unit: FlowsheetReadingUnit?): Double? {
                // Only the two glucose units convert; any other or a null unit yields null, and
                // the record then produces no reading.
                return when (unit) {
                    FlowsheetReadingUnit.MillimolesPerLiter -> glucose.inMillimolesPerLiter
                    FlowsheetReadingUnit.MilligramsPerDeciliter -> glucose.inMilligramsPerDeciliter
                    else -> null
                }
            }

            private fun convertEnergy(energy: Energy, unit: FlowsheetReadingUnit?): Double? {
                // Calories, kilocalories, joules and kilojoules convert; any other or a null unit
                // returns null.
                return when (unit) {
                    FlowsheetReadingUnit.Calories -> energy.inCalories
                    FlowsheetReadingUnit.Kilocalories -> energy.inKilocalories
                    FlowsheetReadingUnit.Joules -> energy.inJoules
                    FlowsheetReadingUnit.Kilojoules -> energy.inKilojoules
                    else -> null
                }
            }

            /** Converts a length to [unit], or to [defaultUnit] when no unit is given. */
            private fun convertLength(
                length: Length,
                unit: FlowsheetReadingUnit?,
                defaultUnit: FlowsheetReadingUnit
            ): Double? {
                // Example: 1609.344 m with no unit and default Mile gives 1.0. Centimeter is
                // derived from meters through UnitConversionUtils, not read from Length directly.
                return when (unit ?: defaultUnit) {
                    FlowsheetReadingUnit.Inch -> length.inInches
                    FlowsheetReadingUnit.Foot -> length.inFeet
                    FlowsheetReadingUnit.Mile -> length.inMiles
                    FlowsheetReadingUnit.Centimeter -> UnitConversionUtils.metersToCentimeters(length.inMeters)
                    FlowsheetReadingUnit.Meter -> length.inMeters
                    FlowsheetReadingUnit.Kilometer -> length.inKilometers
                    else -> null
                }
            }

            private fun convertMass(mass: Mass, unit: FlowsheetReadingUnit?): Double? {
                // Unlike convertLength there is no default, so a null unit gives null.
                return when (unit) {
                    FlowsheetReadingUnit.Ounce -> mass.inOunces
                    FlowsheetReadingUnit.Pound -> mass.inPounds
                    FlowsheetReadingUnit.Microgram -> mass.inMicrograms
                    FlowsheetReadingUnit.Milligram -> mass.inMilligrams
                    FlowsheetReadingUnit.Gram -> mass.inGrams
                    FlowsheetReadingUnit.Kilogram -> mass.inKilograms
                    else -> null
                }
            }

            private fun convertTemperature(temperature: Temperature, unit: FlowsheetReadingUnit?): Double? {
                // Only Fahrenheit and Celsius convert; a null or other unit gives null.
                return when (unit) {
                    FlowsheetReadingUnit.DegreesFahrenheit -> temperature.inFahrenheit
                    FlowsheetReadingUnit.DegreesCelsius -> temperature.inCelsius
                    else -> null
                }
            }

            private fun convertVolume(volume: Volume, unit: FlowsheetReadingUnit?): Double? {
                // FluidOunce uses US fluid ounces; any other or a null unit gives null.
                return when (unit) {
                    FlowsheetReadingUnit.FluidOunce -> volume.inFluidOuncesUs
                    FlowsheetReadingUnit.Milliliter -> volume.inMilliliters
                    FlowsheetReadingUnit.Liter -> volume.inLiters
                    else -> null
                }
            }

            // ── Internal: API Fetching ──────────────────────────────────────────────
            /**
             * Fetches daily aggregates for a given metric since the given number of days ago.
             * @param metric the metric we want to aggregate across a day.
             * @param recordClass type of record to grab a changes token for.
             * @param daysToSync number of days to read back.
             */
            private suspend fun fetchDailyAggregates(
                metric: AggregateMetric<*>,
                recordClass: KClass<out Record>,
                rowType: Int,
                daysToSync: Int,
                client: HealthConnectClient,
                tokenMap: HashMap<Int, String>
            ): List<AggregationResultGroupedByPeriod> {
                val startTime = LocalDate.now()
                    .minusDays(daysToSync.toLong())
                    .atStartOfDay()
                val response = client.aggregateGroupByPeriod(
                    AggregateGroupByPeriodRequest(
                        setOf(metric),
                        TimeRangeFilter.after(startTime),
                        Period.ofDays(1)
                    )
                )

                if (response.isNotEmpty()) {
                    val changeToken = client.getChangesToken(
                        ChangesTokenRequest(
                            setOf(recordClass)
                        )
                    )
                    tokenMap[rowType] = changeToken
                }
                return response
            }

            /**
             * Fetches daily aggregates for a given metric on each day that has records.
             * @param records list of records pulled from a time-series data set.
             * @param metric the metric we want to aggregate across a day.
             */
            private suspend fun fetchAggregatesByDay(
                records: List<Record>,
                metric: AggregateMetric<*>,
                client: HealthConnectClient
            ): MutableList<AggregationResultGroupedByPeriod> {

                // Empty records return an empty list without any client call.
                val allAggregates = mutableListOf<AggregationResultGroupedByPeriod>()

                if (records.isEmpty()) return allAggregates

                // Each record's end time becomes a local date in the system zone, and distinct
                // keeps the first occurrence of each date, so each day is aggregated once. Record
                // classes outside the four listed give null and are skipped.
                val distinctDates = records.mapNotNull {
                    when (it::class) {
                        StepsRecord::class -> (it as StepsRecord).endTime
                        DistanceRecord::class -> (it as DistanceRecord).endTime
                        ExerciseSessionRecord::class -> (it as ExerciseSessionRecord).endTime
                        WheelchairPushesRecord::class -> (it as WheelchairPushesRecord).endTime
                        else -> null
                    }?.atZone(ZoneId.systemDefault())?.toLocalDate()
                }.distinct()

                for (date in distinctDates) {
                    // The day runs from local midnight to LocalTime.MAX, and the one-day period
                    // makes each call return that day's group. Example: records ending at 23:50
                    // and 00:10 local time give two dates and two client calls.
                    val startTime = date.atStartOfDay()
                    val endTime = date.atTime(LocalTime.MAX)

                    val response = client.aggregateGroupByPeriod(
                        AggregateGroupByPeriodRequest(
                            setOf(metric),
                            TimeRangeFilter.between(startTime, endTime),
                            Period.ofDays(1)
                        )
                    )
                    // Groups are appended in the order in which their days first appear among the
                    // records, not sorted by date.
                    allAggregates.addAll(response)
                }

                return allAggregates
            }

            /**
             * Reads all pages of records since the given number of days ago, or since just after
             * [lastReadTime] if that is later. Once the last page is read, a changes token is
             * stored if that page had records.
             */
            private suspend fun fetchAllPages(
                daysPast: Int,
                lastReadTime: Long,
                recordClass: KClass<out Record>,
                rowType: Int,
                client: HealthConnectClient,
                tokenMap: HashMap<Int, String>,
                pageToken: String? = null
            ): List<Record> {

                // Pages are read recursively. Each call reads one page and, when a page token
                // comes back, recurses and returns the merged list early. Only the call that reads
                // the last page reaches the token step.
                val allRecords = ArrayList<Record>()
                // The window starts daysPast calendar days before now, at the current time of day;
                // for example, 30 at 14:00 starts 30 days back at 14:00. Readings already sent
                // (up to the last reading time) are left out.
                val calendar = Calendar.getInstance()
                calendar.add(Calendar.DAY_OF_MONTH, -daysPast)
                // lastReadTime + 1 leaves out the reading at exactly lastReadTime. Example: a last
                // reading 10 days ago with daysPast 30 starts just after that reading, while one
                // 60 days ago starts 30 days back.
                val startTime = maxOf(calendar.time.toInstant(), Instant.ofEpochMilli(lastReadTime + 1))

                val response = client.readRecords(
                    ReadRecordsRequest(
                        recordClass,
                        TimeRangeFilter.after(startTime),
                        pageToken = pageToken
                    )
                )
                allRecords.addAll(response.records)
                // An empty page token counts as the end, just like null.
                if (!StringUtils.isNullOrEmpty(response.pageToken)) {
                    allRecords.addAll(
                        fetchAllPages(daysPast, lastReadTime, recordClass, rowType, client, tokenMap, response.pageToken)
                    )
                    return allRecords
                }

                // This list holds only the last page. When that page is empty, tokenMap is not
                // updated for this row type even if earlier pages had records.
                if (allRecords.isEmpty()) return allRecords

                // Get a new token so future syncs are incremental
                val changeToken = client.getChangesToken(
                    ChangesTokenRequest(
                        setOf(recordClass)
                    )
                )
                tokenMap[rowType] = changeToken
                return allRecords
            }

            private suspend fun fetchChanges(
                recordClass: KClass<out Record>,
                rowType: Int,
                client: HealthConnectClient,
                restoredChangesToken: String,
                tokenMap: HashMap<Int, String>
            ): List<Record> {
                // Follows nextChangesToken while hasMore is true. Only upsertions are kept, so
                // deletions never reach the readings.
                var changeToken = restoredChangesToken
                val allRecords = mutableListOf<Record>()
                do {
                    var changeRequest = client.getChanges(changeToken)

                    // An expired token is replaced by a fresh one before reading changes
                    if (changeRequest.changesTokenExpired) {
                        val newChangeToken = client.getChangesToken(
                            ChangesTokenRequest(
                                setOf(recordClass)
                            )
                        )
                        // A fresh token only covers changes made after it was issued, so changes
                        // from the expired period are not returned by this path.
                        changeRequest = client.getChanges(newChangeToken)
                    }
                    val upsertionChanges = changeRequest.changes
                        .filterIsInstance<UpsertionChange>()
                    val records = upsertionChanges
                        .map { it.record }
                    allRecords.addAll(records)
                    val hasMore = changeRequest.hasMore
                    changeToken = changeRequest.nextChangesToken

                    if (!hasMore) {
                        // Only the final token is stored, after the last page. An exception
                        // partway through leaves the old token in tokenMap.
                        tokenMap[rowType] = changeRequest.nextChangesToken
                    }
                } while (hasMore)
                return allRecords
            }

            // ── Internal: Background Access ─────────────────────────────────────────

            private suspend fun checkBackgroundPermission(context: Context): Boolean {
                // A client is created from the context each time; callers reach this only after
                // getSdkStatus reported AVAILABLE.
                val client = HealthConnectClient.getOrCreate(context)

                // Returns true when the feature is unsupported, so such devices count as not
                // missing the permission.
                if (guard(isFeatureSupported(client)) != null) {
                    return true
                }

                val grantedPermissions = client.permissionController.getGrantedPermissions()

                // True only when the granted set holds the background-read permission itself.
                return (grantedPermissions.contains(
                    "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"
                ))
            }

            private fun storeBackgroundAccessStatus(
                status: IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus,
                useAppPreferences: Boolean
            ){
                // Same key either way; useAppPreferences only picks setAppInt over putInt, and
                // getBackgroundAccessStatus reads through getInt.
                if (useAppPreferences){
                    Preferences.setAppInt(
                        "epic.mychart.android.library.healthlinks#BACKGROUND_ACCESS_STATUS",
                        status.value
                    )
                } else {
                    Preferences.putInt(
                        "epic.mychart.android.library.healthlinks#BACKGROUND_ACCESS_STATUS",
                        status.value
                    )
                }
            }

            /** Feature 1 is reading health data in the background; status 2 means it is available. */
            private fun isFeatureSupported(client: HealthConnectClient) : Boolean{
                // Any feature status other than the available constant returns false;
                // getSdkStatus, launchBackgroundRequest and checkBackgroundPermission all depend
                // on this check.
                return client.features.getFeatureStatus(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND) == HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
            }
        }
    }
