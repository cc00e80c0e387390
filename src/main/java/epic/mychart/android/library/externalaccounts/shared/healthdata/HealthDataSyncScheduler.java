package epic.mychart.android.library.externalaccounts.shared.healthdata;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.os.PersistableBundle;
import android.util.Log;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.permission.HealthPermission;

import com.brivitra.patientengagement.authentication.login.models.MyChartPerson;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import epic.mychart.android.library.R;
import epic.mychart.android.library.dialogs.DialogFactory;
import epic.mychart.android.library.externalaccounts.googlefit.GoogleFitHelper;
import epic.mychart.android.library.externalaccounts.googlefit.GoogleFitScope;
import epic.mychart.android.library.externalaccounts.healthconnect.HealthConnectRevoker;
import epic.mychart.android.library.externalaccounts.healthconnect.HealthConnectUtils;
import epic.mychart.android.library.externalaccounts.shared.healthlinks.HealthLinksActivity;
import epic.mychart.android.library.externalaccounts.shared.interfaces.SyncCallback;
import epic.mychart.android.library.externalaccounts.shared.models.ExternalAccountInfo;
import epic.mychart.android.library.externalaccounts.shared.models.LinkedDevice;
import epic.mychart.android.library.externalaccounts.shared.supportclasses.ExternalAccountCache;
import epic.mychart.android.library.externalaccounts.shared.supportclasses.FlowsheetReadingsSyncer;
import epic.mychart.android.library.externalaccounts.shared.supportclasses.HealthReadingMapper;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.general.DeepLinkRequest;
import epic.mychart.android.library.general.PersonProvider;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource;
import epic.mychart.android.library.trackmyhealth.supportclasses.FlowsheetHelper;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.Preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Scheduler for determining if a Health data sync is enabled and uses {@link JobScheduler} for running background sync
 * This currently supports both Google Fit and Health Connect
 *
 */
public final class HealthDataSyncScheduler {
    // Unique identifier for the job
    public static final int JOB_ID = 993314966;

    /**
     * The prefix names the older Google Fit scheduler; changing it would orphan the extras of jobs
     * already persisted under these keys.
     */
    private static final String BUNDLE_KEY_PREFIX = "epic.mychart.android.library.googlefit.GoogleFitJobScheduler";

    private static final String BUNDLE_KEY_UNIT = BUNDLE_KEY_PREFIX + "#unit";
    private static final String BUNDLE_KEY_WIFIONLY = BUNDLE_KEY_PREFIX + "#wifionly";
    private static final String BUNDLE_KEY_ORGID = BUNDLE_KEY_PREFIX + "#orgid";
    private static final String BUNDLE_KEY_LINKEDID = BUNDLE_KEY_PREFIX + "#linkedid";
    private static final String BUNDLE_KEY_WPRID = BUNDLE_KEY_PREFIX + "#wprid";
    private static final String BUNDLE_KEY_ENABLED_ROWS = BUNDLE_KEY_PREFIX + "#enabledrows";
    private static final String BUNDLE_KEY_DISABLED_ROWS = BUNDLE_KEY_PREFIX + "#disabledrows";
    private static final String BUNDLE_KEY_SERVERURL = BUNDLE_KEY_PREFIX + "#serverurl";
    private static final String BUNDLE_KEY_MAX_SYNCDAYS = BUNDLE_KEY_PREFIX + "#maxsyncdays";
    private static final String BUNDLE_KEY_REFRESH_TOKEN = BUNDLE_KEY_PREFIX + "#refreshtoken";
    private static final String BUNDLE_KEY_EXTERNAL_SOURCE = BUNDLE_KEY_PREFIX + "#externalsource";

    private static final String TAG = "MyChart";

    /**
     * Callback for Health Connect permissions requests.
     * Updates the stored rows of the pending sync job with the granted permissions.
     */
    public final ActivityResultCallback<Set<String>> permissionResultCallback = set -> onPermissionsGranted((Set) set);

    private final JobScheduler jobScheduler;

    private final Context context;

    /**
     * Create a HealthDataSyncScheduler
     * @param context The Context in which the JobScheduler should be retrieved.
     */
    public HealthDataSyncScheduler(Context context) {
        this.context = context;
        this.jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /**
     * Compares only the part before the first '-', so "123-A" and "123-B" match, and an ID with no
     * '-' is compared whole.
     */
    private boolean orgIdMatches(String a, String b) {
        int aUidIndex = a.indexOf('-');
        int bUidIndex = b.indexOf('-');

        String aCompare = aUidIndex > -1 ? a.substring(0, aUidIndex) : a;
        String bCompare = bUidIndex > -1 ? b.substring(0, bUidIndex) : b;

        // Both arguments are dereferenced, so neither may be null; callers pass "" as the bundle
        // default.
        return bCompare.equals(aCompare);
    }
    
    /**
     * Get the rows that are either enabled or disabled for sync.
     * @param enabled Whether the enabled rows or disabled rows should be returned
     * @return The rows stored in the pending job, or null if there are none
     */
    private int[] getStoredRows(boolean enabled) {
        // Stored rows are only reported to the user who owns the job; any other user sees null
        // even when a job is pending.
        if(!isSyncForCurrentUser()){
            return null;
        }
        String key = enabled ? BUNDLE_KEY_ENABLED_ROWS : BUNDLE_KEY_DISABLED_ROWS;
        for(JobInfo job: jobScheduler.getAllPendingJobs()){
            if(job.getId() == JOB_ID) {
                int[] values = job.getExtras().getIntArray(key);

                // An empty stored array is reported as null, the same as a missing key, so callers
                // need only one check.
                return (values == null || values.length == 0) ? null : values;
            }
        }

        return null;
    }

    /**
     * Get the rows that are stored as enabled for sync.
     * @return An int[] containing any enabled rows, or null if there are none
     */
    public int[] getEnabledRows() {
        return getStoredRows(true);
    }

    /**
     * Get the rows that are stored as disabled for sync.
     * @return An int[] containing any disabled rows, or null if there are none
     */
    public int[] getDisabledRows() {
        return getStoredRows(false);
    }

    /**
     * Schedule the periodic Health data sync with {@link HealthDataSyncService}, replacing any pending sync job.
     * @param extras {@link PersistableBundle} containing values to store when we set the job
     */
    public void scheduleSync(PersistableBundle extras) {
        // Read before building the job, because the Wi-Fi flag in the extras decides the required
        // network type.
        boolean wifiOnly = isWifiOnly(extras);

        ComponentName component = new ComponentName(context, HealthDataSyncService.class);
        // Building the JobInfo object to configure job execution parameters
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, component)
                // Specify network type based on Wi-Fi preference (unmetered when Wi-Fi only; any otherwise)
                .setRequiredNetworkType(networkTypeFor(wifiOnly))
                // The job requires neither charging nor an idle device
                .setRequiresCharging(false)
                .setRequiresDeviceIdle(false)
                // Ensure the job persists across device reboots
                .setPersisted(true)
                // Schedule the job to run every 30 minutes
                .setPeriodic(TimeUnit.MINUTES.toMillis(30))
                // Attach additional data to the job
                .setExtras(extras);

        // Cancel runs only when a job is pending, and besides dropping the job it revokes Health
        // Connect access and clears linked account data. Since it reads the linked ID from the job
        // about to be replaced, it has to run before the new job is scheduled.
        if(hasPendingSyncJob()){
            cancelSync();
        }

        // Schedule the job using the builder configuration
        jobScheduler.schedule(builder.build());
    }

    /**
     * @return whether a sync job is currently scheduled
     */
    public boolean isScheduled() {
        return hasPendingSyncJob();
    }

    /**
     * @return whether the sync is currently set to use a WiFi network
     */
    public boolean isWifiOnlyEnabled() {
        // With no job for the current user, Wi-Fi only is reported as on, matching the default
        // used when the flag is missing from the extras.
        if(!isSyncForCurrentUser()){
            return true;
        }

        for(JobInfo job : jobScheduler.getAllPendingJobs()){
            if(job.getId() == JOB_ID) {
                return isWifiOnly(job.getExtras());
            }
        }

        return true;
    }

    /**
     * Adds new rows to data sync
     * @param context Context to use
     * @param newRows Row IDs for new rows to possibly add
     * @return A list of rows that need permission to be synced
     */
    public List enableNewRows(Context context, ArrayList newRows) {

        // Only Google Fit permissions are checked here; with no signed-in Google account nothing
        // changes and no rows are reported.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if(account == null) {
            // Account not logged in, no need to enable data sync
            return Collections.emptyList();
        }

        // Without a pending job there are no stored rows to extend, so nothing is scheduled and
        // the empty list means no prompt.
        PersistableBundle extras = getPendingExtras();
        if(extras == null) {
            return Collections.emptyList();
        }

        ArrayList<Integer> rowsWithoutPermissions = new ArrayList<>();

        List<Integer> enabledRows = getIntList(extras, BUNDLE_KEY_ENABLED_ROWS);
        List<Integer> disabledRows = getIntList(extras, BUNDLE_KEY_DISABLED_ROWS);

        // Rows already in either list are skipped, so a row the user turned off is never
        // re-enabled or asked about again.
        for(Integer id: (ArrayList<Integer>) newRows) {
            GoogleFitScope scope = HealthReadingMapper.getGoogleFitScope(id);

            // Skip rows without a Google Fit scope and rows that are already tracked
            if(scope == null || enabledRows.contains(id) || disabledRows.contains(id)) {
                continue;
            }

            // If we have the permissions required for the enabled scopes, add them to be synced
            if(GoogleSignIn.hasPermissions(account, scope.getScope())) {
                // Every row lands in exactly one of the two lists, which keeps it from coming back
                // as new on later checks.
                enabledRows.add(id);
            } else {
                // If we don't have access to the scope, add it as a possibly-missing row to track and ask the user to sync later
                disabledRows.add(id);
                rowsWithoutPermissions.add(id);
            }
        }

        // The bundle is updated in place and then rescheduled, because the job's stored extras
        // change only when a job is scheduled again.
        extras.putIntArray(BUNDLE_KEY_ENABLED_ROWS, enabledRows.stream().mapToInt(Integer::intValue).toArray());
        extras.putIntArray(BUNDLE_KEY_DISABLED_ROWS, disabledRows.stream().mapToInt(Integer::intValue).toArray());

        // Rescheduling replaces the pending job, and that goes through cancelSync with its side
        // effects.
        scheduleSync(extras);

        return rowsWithoutPermissions;
    }

    /**
     * Cancel the pending sync job, if any
     */
    public void cancelSync() {
        // The revoke and cancel happen only while a job is pending, but the account data below is
        // cleared either way. The linked ID is read while the job can still be found.
        String linkedId = getLinkedId();
        if(isScheduled()) {
            if (getCurrentExternalSource() == FlowsheetReadingExternalSource.HEALTH_CONNECT) {
                // Health Connect access is revoked before the job is cancelled, while its linked
                // ID can still be read from the job extras.
                HealthConnectRevoker.revoke(getLinkedId());
            }
            jobScheduler.cancel(JOB_ID);
        }
        
        AppPreferences.clearLinkedAccountData(linkedId);
        HealthConnectUtils.resetBackgroundAccessStatus();
    }

    /**
     * Get the pending data for sync
     * @param context context to use
     */
    public void syncHealthConnectData(Context context) {
        // Returns quietly, without syncing, when there is no job, the source is not Health
        // Connect, or the org ID, linked ID or server URL is null or empty.
        PersistableBundle extras = getPendingExtras();
        if(extras == null){
            return;
        }

        FlowsheetReadingExternalSource externalSource = getExternalSource(extras);
        if(externalSource != FlowsheetReadingExternalSource.HEALTH_CONNECT){
            return;
        }

        String orgId = extras.getString(BUNDLE_KEY_ORGID);
        if(StringUtils.isNullOrEmpty(orgId)) {
            return;
        }

        String linkedId = extras.getString(BUNDLE_KEY_LINKEDID);
        if(StringUtils.isNullOrEmpty(linkedId)) {
            return;
        }

        String serverUrl = extras.getString(BUNDLE_KEY_SERVERURL);
        if(StringUtils.isNullOrEmpty(serverUrl)){
            return;
        }

        // May be null when no rows are stored; it is passed on to the fetch unchanged.
        int[] pendingRows = extras.getIntArray(BUNDLE_KEY_ENABLED_ROWS);

        String unitString = extras.getString(BUNDLE_KEY_UNIT);
        HashMap<Integer, String> unitMap = new HashMap<>();
        parseUnitMap(unitString, unitMap);

        // When no max sync days value is stored, 90 days is used.
        ExternalReadingSyncTask.syncHealthConnect(context, orgId, linkedId, extras.getInt(BUNDLE_KEY_MAX_SYNCDAYS, 90), pendingRows, unitMap, isWifiOnly(extras),
                new SyncCallback() {
                    @Override
                    public void onReadingsReceived(Map map, Map map2) {
                        // The latest timestamps reported by the fetch are logged together with the
                        // result of the upload.
                        FlowsheetReadingsSyncer.syncReadings(serverUrl, linkedId, map, false, externalSource,
                                result -> logSyncStatus(map2, linkedId, externalSource, result));
                    }

                    @Override
                    public void onSyncFinished(boolean isNew) {
                        Log.i(TAG, "No new Health Connect data.");
                    }

                    // Helper function consolidating redundant logging for our callback parameters
                    private static void logSyncStatus(
                            @NonNull Map latestTimestamps,
                            @NonNull String linkedId,
                            @NonNull FlowsheetReadingExternalSource externalSource,
                            @NonNull Map pullTimestamps) {
                        Log.i(TAG, "Health Connect data synced with status: "
                                + HealthDataSyncService.computeSyncResult(pullTimestamps, latestTimestamps,
                                linkedId, externalSource).getValue());
                    }
                });
    }

    /**
     * Remove the current device from the linked account info, or cancel the sync if the device is not linked
     * @param context Context to use
     * @param accountInfo Information about the linked account in question
     */
    public void removeLinkedDevice(@NonNull Context context, @NonNull ExternalAccountInfo accountInfo) {
        // Compares against this device's ID and removes at most the first matching entry, then
        // returns.
        for (int i = 0; i < accountInfo.getLinkedDevices().size(); i++) {
            if(AppPreferences.id().equals(((LinkedDevice) accountInfo.getLinkedDevices().get(i)).getDeviceId())) {
                accountInfo.getLinkedDevices().remove(i);
                // Unlinking and clearing the linked-source preference happen only when the current
                // user has no sync job.
                if(!isSyncForCurrentUser()) {
                    FlowsheetReadingsSyncer.unlinkSource(context, accountInfo.getExternalSource(), null);
                    Preferences.remove(FlowsheetHelper.getLinkedUserKey(accountInfo.getExternalSource()));
                }
                return;
            }
        }

        // This device is not linked anymore, so cancel the active sync
        if(isSyncForCurrentUser()) {
            // Reached only when this device is not in the list. The sync is cancelled just when
            // the job belongs to the current user.
            cancelSync();
        }

    }

    /**
     * Parse the incoming unit map and add it to the result object.
     * Format: pairs of row ID and unit, all separated by ':'
     * @param input String to parse
     * @param result output Map to store results
     */
    public static void parseUnitMap(String input, Map<Integer, String> result) {
        // Null or empty input leaves the result map unchanged.
        if (StringUtils.isNullOrEmpty(input)) {
            return;
        }

        String[] strings = input.split(":");
        // Reads the string in pairs. For example "12:Foot:14:Inch" gives {12=Foot, 14=Inch}. A
        // trailing odd token is ignored, and a pair whose ID is not an integer is skipped.
        for (int i = 0; i < strings.length; i += 2) {
            if (i + 1 < strings.length) {
                try {
                    int id = Integer.parseInt(strings[i]);
                    String unitString = strings[i + 1];
                    // A repeated ID keeps the last unit given for it.
                    result.put(id, unitString);
                } catch (NumberFormatException e) {
                    // Invalid row, skip entry
                }
            }
        }
    }

    /**
     * Checks if a job is scheduled for the current user
     * @return true if any sync job has been scheduled for the current user, false otherwise
     */
    public boolean isSyncForCurrentUser() {

        MyChartPerson person = PersonProvider.getCurrentPerson();
        if(person == null) {
            return false;
        }
        // The current org ID and the person's account ID must both match the values stored in the
        // job.
        return hasJobFor(CustomStrings.getOrgId(), person.accountId);
    }

    /**
     * Check if the logged-in user is linked to a given off system data source.
     * @param source External source to check if linked
     * @return True if the current user is linked to the given off system data source and no sync job is scheduled for them, false otherwise
     */
    public boolean isLinkedForSource(FlowsheetReadingExternalSource source) {
        MyChartPerson person = PersonProvider.getCurrentPerson();
        if(person == null) {
            return false;
        }
        String wprId = person.accountId;

        // The preference holds the org ID followed directly by the account ID with no separator,
        // and that joined string is what gets compared here.
        String linkedSourceIdentifier = Objects.toString(Preferences.getString(FlowsheetHelper.getLinkedUserKey(source)), "");
        
        // True only for a user who is linked but has no sync job on this device.
        return !isSyncForCurrentUser() && linkedSourceIdentifier.equals(CustomStrings.getOrgId() + wprId);
    }

    /**
     * Checks if any job for the provided org ID and user WPR ID
     * Works only if a call has been made to set or update values for the job
     * @param orgId Org ID to search for
     * @param wprId User's MyChart WPR ID
     * @return true if any sync job has been scheduled for the given user, false otherwise
     */
    public boolean hasJobFor(String orgId, String wprId) {
        for(JobInfo j: jobScheduler.getAllPendingJobs()){
            if(j.getId() == JOB_ID){
                PersistableBundle extras = j.getExtras();
                // Missing values default to "", so a job with no stored org ID matches only a
                // requested ID whose part before the first '-' is also empty.
                boolean orgMatch = orgIdMatches(extras.getString(BUNDLE_KEY_ORGID,""), orgId);
                boolean wprMatch = extras.getString(BUNDLE_KEY_WPRID,"").equals(wprId);
                if(orgMatch && wprMatch){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks if any job has been set for any server of the corresponding org ID
     * @param orgId Org ID to check for
     * @return true if match was found, false otherwise
     */
    public boolean hasJobForOrg(String orgId) {
        for(JobInfo j: jobScheduler.getAllPendingJobs()){
            if(j.getId() == JOB_ID){
                PersistableBundle extras = j.getExtras();
                if(orgIdMatches(extras.getString(BUNDLE_KEY_ORGID,""), orgId)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns UNKNOWN when no job is pending. A job that has no stored source counts as Google
     * Fit.
     */
    public FlowsheetReadingExternalSource getCurrentExternalSource() {
        FlowsheetReadingExternalSource source = FlowsheetReadingExternalSource.UNKNOWN;

        List<JobInfo> currentJobs = jobScheduler.getAllPendingJobs();
        for(JobInfo job: currentJobs) {
            // Every job is scanned, and if more than one has this ID the last one wins.
            if(job.getId() == JOB_ID) {
                source = getExternalSource(job.getExtras());
            }
        }

        return source;
    }

    private String getStringExtra(String key){
        // A job belonging to a different user is hidden, and "" is returned instead of its values.
        if(!isSyncForCurrentUser()){
            return "";
        }

        for(JobInfo job : jobScheduler.getAllPendingJobs()){
            if(job.getId() == JOB_ID) {
                return job.getExtras().getString(key, "");
            }
        }

        return "";
    }

    /**
     * Get the stored refresh token.
     * @return String containing the refresh token used for data sync
     */
    public String getRefreshToken() {
        return getStringExtra(BUNDLE_KEY_REFRESH_TOKEN);
    }

    /**
     * Get the stored linked ID.
     * @return String containing the ID used to sync data
     */
    public String getLinkedId() {
        return getStringExtra(BUNDLE_KEY_LINKEDID);
    }

    /**
     * Check if a sync job for {@link HealthDataSyncService} is pending in the {@link JobScheduler}.
     * @return Whether or not data sync is active
     */
    private boolean hasPendingSyncJob() {
        for (JobInfo job : jobScheduler.getAllPendingJobs()) {
            if (job.getId() == JOB_ID) {
                return true;
            }
        }
        return false;
    }

    private int networkTypeFor(boolean wifiOnly) {
        return wifiOnly ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY;
    }

    private boolean isWifiOnly(PersistableBundle extras) {
        // A missing flag counts as Wi-Fi only, and any nonzero value means Wi-Fi only.
        return extras.getInt(BUNDLE_KEY_WIFIONLY,1) != 0;
    }

    //Returns a null value when no job is scheduled
    private PersistableBundle getPendingExtras() {

        for(JobInfo j: jobScheduler.getAllPendingJobs()){
            if(j.getId() == JOB_ID){
                return j.getExtras();
            }
        }

        return null;
    }

    private FlowsheetReadingExternalSource getExternalSource(PersistableBundle extras) {
        // Jobs stored without a source count as Google Fit.
        int value = extras.getInt(BUNDLE_KEY_EXTERNAL_SOURCE, FlowsheetReadingExternalSource.GOOGLE_FIT.getValue());
        return FlowsheetReadingExternalSource.getExternalSource(value);
    }

    private List getIntList(PersistableBundle bundle, String key) {
        int[] values = bundle.getIntArray(key);
        // Always returns a new mutable list, so callers may add to it or remove from it.
        return values == null || values.length == 0 ? new ArrayList<Integer>() : Arrays.stream(values).boxed().collect(Collectors.toList());
    }

    /**
     * Updates the server URL of the specified org in job preference bundles if different, to avoid updating the URL when we don't need to
     * @param context app context to get job scheduler service from
     * @param orgId Org ID check when updating URL
     * @param serverUrl Server URL to store for the org
     */
    public static void updateServerUrlIfOrgMatches(Context context, String orgId, String serverUrl) {

        // A null or empty org ID or server URL never rewrites a job.
        if(StringUtils.isNullOrEmpty(orgId) || StringUtils.isNullOrEmpty(serverUrl)) {
            return;
        }

        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        List<JobInfo> jobs = scheduler.getAllPendingJobs();

        for(JobInfo j: jobs){
            if(j.getId() == JOB_ID){
                PersistableBundle b = j.getExtras();
                // Unlike orgIdMatches, this compares the full org ID, including any part after
                // '-'.
                boolean sameOrg = b.getString(BUNDLE_KEY_ORGID,"").equals(orgId);
                boolean sameServer = b.getString(BUNDLE_KEY_SERVERURL, "").equals(serverUrl);
                // Returns early, without rescheduling, when the org differs or the URL is already
                // the same, so the cancel side effects of scheduleSync are not triggered.
                if(!sameOrg){
                    return;
                }
                if(sameServer) {
                    return;
                }
                HealthDataSyncScheduler sch = new HealthDataSyncScheduler(context);
                // The URL is updated in the job's own extras, and the job is then rescheduled with
                // them.
                b.putString(BUNDLE_KEY_SERVERURL, serverUrl);

                sch.scheduleSync(b);
            }
        }
    }

    /**
     * Serialize a {@link ExternalAccountInfo} unitMap in the form of a String.
     * example:
     * 12:Foot:14:Inch:53:Centimeter
     * @param accountInfo Account info to pull unitMap from
     * @return the serialized unitMap
     */
    public static String serializeUnitMap(ExternalAccountInfo accountInfo) {
        // Writes pairs in the order parseUnitMap reads them, for example {12=Foot, 14=Inch} gives
        // "12:Foot:14:Inch". A unit that contains ':' would shift the pairs when parsed.
        StringBuilder sb = new StringBuilder();
        HashMap unitMap = accountInfo.getSyncSettings();
        boolean first = true;
        for(Integer i : (Set<Integer>) unitMap.keySet()) {
            if(first) {
                first = false;
            } else {
                sb.append(":");
            }
            sb.append(i.intValue());
            sb.append(":");
            sb.append((String) unitMap.get(i));
        }

        return sb.toString();
    }

    /**
     * Callback that retrieves newly-granted Health Connect permission sets and updates stored jobs to match
     * We add the new rows as enabled since we consider this statement a consent for data sync of the corresponding rows
     * @param grantedPermissions The newly-granted Health Connect permissions
     */
    public void onPermissionsGranted(@NonNull Set grantedPermissions) {
        // Without a pending job the granted permissions are not recorded anywhere.
        PersistableBundle extras = getPendingExtras();
        if(extras == null) {
            return;
        }

        List<Integer> enabledRows = getIntList(extras, BUNDLE_KEY_ENABLED_ROWS);
        List<Integer> disabledRows = getIntList(extras, BUNDLE_KEY_DISABLED_ROWS);

        // Get an updated list of all available health rows for the current source
        ExternalAccountInfo info = ExternalAccountCache.getAccountForSource(getExternalSource(extras));
        // Without cached account info the row list is unknown, so nothing is stored or
        // rescheduled.
        if(info == null) {
            return;
        }
        int[] rows = info.getRowIds();

        for(int id: rows) {
            // Add newly-granted rows to the enabled list, which we can consider a consent to data sync
            kotlin.reflect.KClass rowClass = HealthReadingMapper.getRecordClass(id);

            // Rows that have no record class are skipped, and rows already in either list keep the
            // state they have.
            if(rowClass == null || enabledRows.contains(id) || disabledRows.contains(id)) {
                continue;
            }

            // If we have granted permissions for the given row
            if(grantedPermissions.contains(HealthPermission.getReadPermission(rowClass))) {
                // Only rows new to both lists are added, so a later grant never enables a row that
                // was already marked disabled.
                enabledRows.add(id);
            } else {
                // Add this row to disabled permissions so we don't have to check permissions to sync it in the background
                disabledRows.add(id);
            }

        }

        extras.putIntArray(BUNDLE_KEY_ENABLED_ROWS, enabledRows.stream().mapToInt(Integer::intValue).toArray());
        extras.putIntArray(BUNDLE_KEY_DISABLED_ROWS, disabledRows.stream().mapToInt(Integer::intValue).toArray());

        scheduleSync(extras);
    }

    /**
     * Check if the stored rows require any new permissions for sync. If so, prompt the user to sync the new rows
     * @param extItem The {@link ExternalAccountInfo} containing the rows required for sync
     * @param fragment The current {@link Fragment} to inflate the appropriate prompt
     */
    public void checkNewPermissions(@NonNull ExternalAccountInfo extItem, @NonNull Fragment fragment, @Nullable ActivityResultLauncher resultLauncher) {
        MyChartPerson currentUser = PersonProvider.getCurrentPerson();
        // Needs a current server for the brand name in the prompt and a current user for the
        // ownership check.
        if(WebServer.currentServer == null || currentUser == null) {
            return;
        }

        List<JobInfo> jobs = jobScheduler.getAllPendingJobs();

        String currentId = PersonProvider.getCurrentPerson().accountId;
        if(StringUtils.isNullOrEmpty(currentId)){
            return;
        }

        for(JobInfo job : jobs) {
            if(job.getId() == JOB_ID) {
                PersistableBundle jobData = job.getExtras();
                boolean sameOrg = orgIdMatches(jobData.getString(BUNDLE_KEY_ORGID, ""), CustomStrings.getOrgId());
                boolean sameId = jobData.getString(BUNDLE_KEY_WPRID, "").equals(currentId);

                // A job that belongs to another org or user is left untouched, and no prompt is
                // shown.
                if(!sameOrg || !sameId) {
                    return;
                }

                // Get rows available on the server
                List<Integer> newRows = Arrays.stream(extItem.getRowIds()).boxed().collect(Collectors.toList());

                List<Integer> jobEnabledRows = getIntList(jobData, BUNDLE_KEY_ENABLED_ROWS);
                List<Integer> jobDisabledRows = getIntList(jobData, BUNDLE_KEY_DISABLED_ROWS);

                ArrayList<Integer> rowsWithoutPermissions = new ArrayList<>();

                // Loop our new set of rows and add them to a list of rows lacking permissions if they don't match a member of either currently-stored list
                for(Integer r: newRows) {
                    if(!jobEnabledRows.contains(r) && !jobDisabledRows.contains(r)) {
                        rowsWithoutPermissions.add(r);
                    }
                }

                boolean modified = false;
                // Remove any rows from permissions that the server has dropped
                for(int i = jobEnabledRows.size() - 1; i >= 0; i--) {
                    Integer id = jobEnabledRows.get(i);
                    if(!newRows.contains(id)) {
                        jobEnabledRows.remove(i);
                        modified = true;
                    }
                }
                for(int i = jobDisabledRows.size() -1; i >= 0; i--) {
                    Integer id = jobDisabledRows.get(i);
                    if(!newRows.contains(id)) {
                        jobDisabledRows.remove(i);
                        modified = true;
                    }
                }

                // Rescheduling happens only on a change, because scheduleSync cancels the job and
                // clears linked account data each time.
                if(modified) {
                    // Store our new stored rows
                    jobData.putIntArray(BUNDLE_KEY_ENABLED_ROWS, jobEnabledRows.stream().mapToInt(Integer::intValue).toArray());
                    jobData.putIntArray(BUNDLE_KEY_DISABLED_ROWS, jobDisabledRows.stream().mapToInt(Integer::intValue).toArray());

                    scheduleSync(jobData); //Remove any missing data from the pending flowsheet options
                }

                Context context = fragment.getContext();
                // Pruning has already been applied by this point, even when no prompt can be
                // shown.
                if(context == null || rowsWithoutPermissions.isEmpty()) {
                    return;
                }

                if(extItem.getExternalSource() == FlowsheetReadingExternalSource.GOOGLE_FIT) {
                    // Stores the new rows as enabled or disabled and returns only those still
                    // lacking Google Fit permission.
                    List formattedRows = enableNewRows(context, rowsWithoutPermissions);

                    if(formattedRows.isEmpty()) {
                        // No new rows need permissions, so no prompt is necessary
                        continue;
                    }
                    Object[] formatArgs = new Object[] {GoogleFitHelper.formatDataTypes(context, formattedRows),
                            WebServer.currentServer.getMyChartBrandName(),
                            FlowsheetHelper.getHealthLinksButtonText(context, isSyncForCurrentUser()),
                            context.getString(R.string.wp_google_fit_name)};

                    String message = context.getString(R.string.wp_health_links_new_rows_available_to_sync, formatArgs);

                    DialogFactory.showConfirmation(fragment.getContext(), "", message,
                            "", "", new DialogFactory.DialogCallback() {
                                        @Override
                                        public void onNegativeClick(DialogInterface dialogInterface, int i) {
                                            //Nothing to do yet
                                        }

                                        @Override
                                        public void onPositiveClick(DialogInterface dialogInterface, int i) {
                                            HashMap<String, String> params = new HashMap<>();
                                            params.put("sourceWorkflow", HealthLinksActivity.SourceWorkflow.NEW_PERMISSIONS_REQUIRED.getValue());
                                            DeepLinkRequest request = DeepLinkManager.createDeepLink("epichttp://", DeepLinkFeatureIdentifier.HEALTH_LINKS, params);
                                            DeepLinkManager.executeDeepLinkObject(context, request);
                                        }

                                        @Override
                                        public void onDismiss(DialogInterface dialogInterface) {
                                            //Nothing to do yet
                                        }
                                    });
                } else if(resultLauncher != null) {
                    // Request the missing Health Connect permissions
                    HealthConnectUtils.requestHealthPermissions(new HashSet<>(rowsWithoutPermissions),
                            HealthConnectClient.getOrCreate(this.context),
                            fragment, resultLauncher, permissionResultCallback);
                }
            }
        }
    }
}
