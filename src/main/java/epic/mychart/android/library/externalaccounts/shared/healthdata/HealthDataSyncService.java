/*
 * Runs a scheduled job that syncs health readings from an external source to the server.
 * onStartJob reads the job extras into fields and starts an ExternalReadingSyncTask on the thread
 * pool. Readings the task receives go to FlowsheetReadingsSyncer, and the per-row results come
 * back to handleSyncResult. There, computeSyncResult folds them into one result, which is then
 * logged and acted on. The job is marked finished when the task reports it is done or when the
 * server results are handled; onStopJob cancels the task if the system stops the job early.
 */
package epic.mychart.android.library.externalaccounts.shared.healthdata;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.net.Network;
import android.os.AsyncTask;

import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;

import epic.mychart.android.library.externalaccounts.googlefit.GoogleFitHelper;
import epic.mychart.android.library.externalaccounts.shared.enums.FlowsheetReadingsSyncResult;
import epic.mychart.android.library.externalaccounts.shared.interfaces.SyncCallback;
import epic.mychart.android.library.externalaccounts.shared.supportclasses.FlowsheetReadingsSyncer;
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource;
import epic.mychart.android.library.trackmyhealth.supportclasses.FlowsheetHelper;
import epic.mychart.android.library.utilities.Preferences;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class HealthDataSyncService extends JobService {

    /**
     * Kept so onStopJob can cancel the running task; it is set to null after cancelling.
     */
    private ExternalReadingSyncTask syncTask;

    private Network network = null;
    private FlowsheetReadingExternalSource externalSource;
    private String linkedId, serverUrl, orgId, refreshToken, clientId, clientSecret;
    private int[] enabledRows;
    private int maxSyncDays;
    private boolean wifiOnly;
    /**
     * Filled in place by HealthDataSyncScheduler.parseUnitMap from the unit extra, then handed to
     * the sync task.
     */
    private final Map units = new HashMap<>();

    /**
     * Computes an appropriate sync result based on the result of all of the individual flowsheet row syncs.
     * @param syncResults The result of each flowsheet row sync. Entries with a null value are skipped.
     * @return A sync result computed based on any failed syncs.
     */
    public static FlowsheetReadingsSyncResult computeSyncResult(Map<Integer, FlowsheetReadingsSyncResult> syncResults, Map<Integer, String> valueTypeKeyedFlowsheetValues, String linkedId, FlowsheetReadingExternalSource externalSource) {
        // Stays null unless a DISCONNECTED, BAD_VERSION or TIMEOUT row is seen; when several
        // appear, the last one in the map's iteration order wins.
        FlowsheetReadingsSyncResult result = null;
        boolean containsSuccess = false, containsNoData = false, containsFailure = false;

        // Go through each of the results.
        for (Integer key : syncResults.keySet()) {
            FlowsheetReadingsSyncResult partialResult = syncResults.get(key);
            if (partialResult == null) {
                continue;
            }
            // Any value without a case here (NO_NETWORK, NETWORK_ERROR, SERVER_ERROR,
            // UNKNOWN_ERROR) sets no flag, so it only has its temporary reading time cleared.
            switch (partialResult) {
                case DISCONNECTED:
                case BAD_VERSION:
                case TIMEOUT:
                    // No break on purpose: these three fall through to FAILURE, so containsFailure
                    // is also set.
                    result = partialResult;
                case FAILURE:
                    containsFailure = true;
                    break;
                case PARTIAL_SUCCESS:
                    ExternalReadingSyncTask.updateLastReadingTime(linkedId, key);
                    containsSuccess = true;
                    containsFailure = true;
                    break;
                case SUCCESS:
                    FlowsheetHelper.updateReadingValue(linkedId, key, valueTypeKeyedFlowsheetValues.get(key), externalSource);
                    ExternalReadingSyncTask.updateLastReadingTime(linkedId, key);
                    containsSuccess = true;
                    break;
                case INVALID_DATA:
                    FlowsheetHelper.updateReadingValue(linkedId, key, valueTypeKeyedFlowsheetValues.get(key), externalSource);
                    containsNoData = true;
                    break;
            }
            // Clear the temporary reading values once we are done evaluating it.
            ExternalReadingSyncTask.clearTemporaryReadingTime(linkedId, key);
        }
        // Only a blocking result skips the flag-based result and the saving of the last sync time.
        if (result == null) {
            if (containsSuccess) {
                // Record the time of this successful sync.
                ExternalReadingSyncTask.saveLastSyncTime(linkedId, Calendar.getInstance(LocaleUtil.getAndroidFormatterLocale()).getTimeInMillis());
            }

            // INVALID_DATA takes priority over success: {1: INVALID_DATA, 2: SUCCESS} gives
            // INVALID_DATA, yet the sync time was still saved above because containsSuccess is
            // true.
            if (containsNoData && !containsFailure) {
                result = FlowsheetReadingsSyncResult.INVALID_DATA;
            }
            else if (containsSuccess && containsFailure) {
                // For example, {1: SUCCESS, 2: FAILURE} sets both flags and gives PARTIAL_SUCCESS.
                result = FlowsheetReadingsSyncResult.PARTIAL_SUCCESS;
            }
            else if (containsSuccess) {
                result = FlowsheetReadingsSyncResult.SUCCESS;
            }
            else {
                // Also reached when the map is empty or every entry was skipped or had no case.
                result = FlowsheetReadingsSyncResult.FAILURE;
            }
        }

        return result;
    }

    private void startSyncTask(final JobParameters parameters) {
        syncTask = new ExternalReadingSyncTask(this, orgId, linkedId, refreshToken, clientId, clientSecret, maxSyncDays, enabledRows, units, wifiOnly, network, externalSource, new SyncCallback() {

            @Override
            public void onReadingsReceived(Map readings, Map pageTokens) {
                // The callback's readings map becomes the syncMap sent to the server, and its
                // pageTokens map becomes the values map later stored for SUCCESS and INVALID_DATA
                // rows.
                fetchReadings(parameters, readings, pageTokens);
            }

            @Override
            public void onSyncFinished(boolean noNewData) {
                // Passing false tells the scheduler this run does not need to be retried.
                jobFinished(parameters, false);
                HealthDataSyncService.this.onSyncFinished();
            }
        });
        // The thread pool lets this task run alongside other AsyncTasks instead of waiting on the
        // serial executor.
        syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Handles the result of the sync.
     * @param parameters The parameters of the job.
     * @param syncMap The map of FlowsheetReadingsSyncResults for each id.
     * @param tempValueTypeKeyedFlowsheetValues A map from value type IDs to their temporary flowsheet values.
     */
    private void handleSyncResult(JobParameters parameters, final Map<Integer, String> tempValueTypeKeyedFlowsheetValues, final Map<Integer, FlowsheetReadingsSyncResult> syncMap) {
        // The job is finished before the results are processed, so the local updates in
        // computeSyncResult happen after the scheduler has been told the work is done.
        jobFinished(parameters, false);
        final FlowsheetReadingsSyncResult result = computeSyncResult(syncMap, tempValueTypeKeyedFlowsheetValues, linkedId, externalSource);

        // Log the result.
        switch (result) {
            case SUCCESS:
                GoogleFitHelper.logSuccessWithData(this, orgId);
                // Screens that show the readings (Track My Health) load them again.
                BroadcastManager.sendBroadcast(this, "BACKGROUND_SYNC_SUCCEEDED");
                break;
            case PARTIAL_SUCCESS:
                GoogleFitHelper.logPartialSuccess(this, orgId);
                break;
            // The source can no longer be used, so future scheduled syncs are cancelled and the
            // source is unlinked.
            case DISCONNECTED:
            case BAD_VERSION:
                new HealthDataSyncScheduler(this).cancelSync();
                FlowsheetReadingsSyncer.unlinkSource(null, externalSource, null);
                GoogleFitHelper.logDisconnected(this, orgId);
                break;
            case INVALID_DATA:
                GoogleFitHelper.logInvalidData(this, orgId);
                break;
            // Covers FAILURE and TIMEOUT, the other results computeSyncResult can return.
            default:
                GoogleFitHelper.logFailure(this, orgId);
                break;
        }
        onSyncFinished();
    }

    private void onSyncFinished() {}

    private void fetchReadings(JobParameters parameters, final Map syncMap, final Map<Integer, String> tempValueTypeKeyedFlowsheetValues){
        FlowsheetReadingsSyncer.syncReadings(serverUrl, linkedId, syncMap, false, externalSource, results -> handleSyncResult(parameters, tempValueTypeKeyedFlowsheetValues, results));
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        Preferences.initialize(this);
        // The skip flag is used once: it is cleared, and this run ends without syncing.
        if (Preferences.getBoolean("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#skipinitialsync", false)) {
            Preferences.putBoolean("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#skipinitialsync", false);
            jobFinished(parameters, false);
            // Returning false means no work is still running for this job.
            return false;
        }

        linkedId = parameters.getExtras().getString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#linkedid", "");
        enabledRows = parameters.getExtras().getIntArray("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#enabledrows");
        // Needs linkedId to be set first, since the last sync time is stored per linked account.
        if (isSyncedRecently()) {
            jobFinished(parameters, false);
            return false;
        }

        serverUrl = parameters.getExtras().getString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#serverurl", "");
        orgId = parameters.getExtras().getString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#orgid", "");
        refreshToken = parameters.getExtras().getString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#refreshtoken", "");
        clientId = parameters.getExtras().getString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#clientid", "");
        clientSecret = parameters.getExtras().getString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#clientsecret", "");
        maxSyncDays = parameters.getExtras().getInt("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#maxsyncdays", 90);
        // The extra is stored as an int, where any nonzero value, or a missing one (default 1),
        // means Wi-Fi only.
        wifiOnly = parameters.getExtras().getInt("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#wifionly", 1) != 0;
        externalSource = FlowsheetReadingExternalSource.getExternalSource(parameters.getExtras().getInt("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#externalsource", FlowsheetReadingExternalSource.GOOGLE_FIT.getValue()));

        network = parameters.getNetwork();
        HealthDataSyncScheduler.parseUnitMap(parameters.getExtras().getString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#unit", ""), units);
        startSyncTask(parameters);
        // Returning true keeps the job alive while the task runs in the background; jobFinished is
        // called later from a callback.
        return true;
    }

    private boolean isSyncedRecently() {
        long lastSyncTime = ExternalReadingSyncTask.getLastSyncTime(linkedId);
        // Zero means no sync time has been saved, so a sync is allowed.
        if (lastSyncTime == 0) {
            return false;
        }
        Calendar cal = Calendar.getInstance(LocaleUtil.getAndroidFormatterLocale());
        cal.add(Calendar.MINUTE, -10);
        // True when the last sync was less than ten minutes ago: with the last sync at 12:05 and
        // now 12:12, the cutoff is 12:02, which is before 12:05, so the job is skipped.
        return cal.getTime().before(new Date(lastSyncTime));
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (syncTask != null) {
            // Passing false lets the running work finish rather than interrupting its thread.
            syncTask.cancel(false);
            syncTask = null;
        }
        // Returning true asks the system to reschedule the stopped job.
        return true;
    }
}
