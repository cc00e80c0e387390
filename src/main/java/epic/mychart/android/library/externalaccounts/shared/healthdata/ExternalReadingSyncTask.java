/*
 * Syncs health readings from either Google Fit, over its REST API with an OAuth access token, or
 * Health Connect, through its client, on an AsyncTask, and hands the result to a SyncCallback. A
 * static entry point builds a task and executes it. doInBackground runs fetchReadingsAsync, which
 * loops over the requested value type ids, and for Google Fit it calls fetchReadings once per id
 * to parse response points into NewFlowsheetReading objects. The pageTokens map is shared by these
 * calls, and onPostExecute hands it to the callback. Static helpers keep per-account sync times
 * and per-type reading times in Preferences, where fetchReadings writes a temporary time that
 * updateLastReadingTime can promote.
 */
package epic.mychart.android.library.externalaccounts.shared.healthdata;

import android.content.Context;
import android.net.Network;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.health.connect.client.HealthConnectClient;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.externalaccounts.googlefit.GoogleFitValueType;
import epic.mychart.android.library.externalaccounts.googlefit.GoogleFitPageState;
import epic.mychart.android.library.externalaccounts.googlefit.GoogleFitHelper;
import epic.mychart.android.library.externalaccounts.googlefit.GoogleFitApiClient;
import epic.mychart.android.library.externalaccounts.googlefit.GoogleFitTokenResult;
import epic.mychart.android.library.externalaccounts.healthconnect.HealthConnectUtils;
import epic.mychart.android.library.externalaccounts.shared.enums.FlowsheetReadingUnit;
import epic.mychart.android.library.externalaccounts.shared.interfaces.SyncCallback;
import epic.mychart.android.library.externalaccounts.shared.models.NewFlowsheetReading;
import epic.mychart.android.library.externalaccounts.shared.supportclasses.HealthReadingMapper;
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource;
import epic.mychart.android.library.trackmyhealth.supportclasses.FlowsheetHelper;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Preferences;
import epic.mychart.android.library.utilities.AppPreferences;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.android.gms.auth.GoogleAuthException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Each instance runs a single sync, because an AsyncTask can be executed only once, so each static
 * sync method builds a new task per call.
 */
public class ExternalReadingSyncTask extends AsyncTask {
    /**
     * Held weakly so the background task does not keep the context alive. Every later use goes
     * through contextRef.get(), which returns null once the context has been collected.
     */
    private final WeakReference<Context> contextRef;
    private final String accountId;
    /**
     * Preferences key of the cached access token. It also takes the account slot in the failure
     * flag, page token and temporary reading time keys that fetchReadings uses.
     */
    private final String tokenKey;
    /**
     * This field and the two below are used only on the Google Fit path. syncHealthConnect passes
     * null for all three.
     */
    private final String serverAuthCode;
    private final String authClientId;
    private final String authScope;
    /**
     * Length of the Google Fit window in days, counted back from the current time. It is passed
     * unchanged to HealthConnectUtils on the other path.
     */
    private final int daysToSync;
    private final int[] valueTypeIds;
    /**
     * Copy of the caller's map, keyed by value type id. It is read when resolving the unit of each
     * Google Fit point.
     */
    private final Map dataSourceIds = new HashMap<>();
    private final boolean isManualEntry;
    /**
     * Passed to every GoogleFitApiClient call. Both static entry points pass null.
     */
    private final Network network;
    private final FlowsheetReadingExternalSource source;
    /**
     * Next page token per value type id. It is filled by fetchReadings or by HealthConnectUtils,
     * and it is delivered with the readings.
     */
    private final HashMap<Integer, String> pageTokens = new HashMap<>();
    private final SyncCallback callback;
    /**
     * Assigned only for the Health Connect source, so it stays null for Google Fit.
     */
    private HealthConnectClient healthConnectClient;

    ExternalReadingSyncTask(@NonNull Context context, @NonNull String accountId, @NonNull String tokenKey, @Nullable String serverAuthCode, @Nullable String authClientId, @Nullable String authScope, int daysToSync, @NonNull int[] valueTypeIds, @NonNull Map dataSourceIds, boolean isManualEntry, Network network, @NonNull FlowsheetReadingExternalSource source, @NonNull SyncCallback callback) {
        this.contextRef = new WeakReference<>(context);
        this.accountId = accountId;
        this.tokenKey = tokenKey;
        this.serverAuthCode = serverAuthCode;
        this.authClientId = authClientId;
        this.authScope = authScope;
        this.daysToSync = daysToSync;
        this.valueTypeIds = valueTypeIds;
        this.dataSourceIds.clear();
        // putAll copies the entries, so later edits to the caller's map do not reach this task.
        this.dataSourceIds.putAll(dataSourceIds);
        this.isManualEntry = isManualEntry;
        this.network = network;
        this.source = source;
        if (source == FlowsheetReadingExternalSource.HEALTH_CONNECT) {
            healthConnectClient = HealthConnectClient.getOrCreate(context);
        }
        this.pageTokens.clear();
        this.callback = callback;

        // Preferences must be initialised before the static key helpers and fetchReadings read or
        // write values on the background thread.
        Preferences.initialize(context);
    }

    /**
     * Starts a Health Connect sync with no auth code, client id, scope or network. execute runs
     * doInBackground off the main thread and then onPostExecute on it.
     */
    public static void syncHealthConnect(Context context, String accountId, String tokenKey, int daysToSync, int[] valueTypeIds, Map dataSourceIds, boolean isManualEntry, SyncCallback callback) {
        new ExternalReadingSyncTask(context, accountId, tokenKey, null, null, null, daysToSync, valueTypeIds, dataSourceIds, isManualEntry, null, FlowsheetReadingExternalSource.HEALTH_CONNECT, callback)
                .execute(new Void[0]);
    }

    /**
     * Starts a Google Fit sync. A null or empty serverAuthCode makes fetchReadingsAsync return
     * null, and the callback then gets onSyncFinished(false).
     */
    public static void syncGoogleFit(Context context, String accountId, String tokenKey, String serverAuthCode, String authClientId, String authScope, int daysToSync, int[] valueTypeIds, Map dataSourceIds, boolean isManualEntry, SyncCallback callback) {
        new ExternalReadingSyncTask(context, accountId, tokenKey, serverAuthCode, authClientId, authScope, daysToSync, valueTypeIds, dataSourceIds, isManualEntry, null, FlowsheetReadingExternalSource.GOOGLE_FIT, callback)
                .execute(new Void[0]);
    }

    public static void saveLastReadingTime(@NonNull String accountId, int valueTypeId, long timeReadingTaken) {
        Preferences.putLong(lastReadingKey(accountId, valueTypeId), timeReadingTaken);
    }

    public static void clearTemporaryReadingTime(@NonNull String accountId, int valueTypeId) {
        Preferences.remove(temporaryReadingKey(accountId, valueTypeId));
    }

    public static void saveLastSyncTime(@NonNull String accountId, long lastSyncTime) {
        Preferences.putLong(lastSyncKey(accountId), lastSyncTime);
    }

    public static long getLastReadingTime(@NonNull String accountId, int valueTypeId) {
        return Preferences.getLong(lastReadingKey(accountId, valueTypeId), 0L);
    }

    public static long getLastSyncTime(@NonNull String accountId) {
        return Preferences.getLong(lastSyncKey(accountId), 0L);
    }

    public static void saveTemporaryReadingTime(@NonNull String accountId, int valueTypeId, long timeReadingTaken) {
        Preferences.putLong(temporaryReadingKey(accountId, valueTypeId), timeReadingTaken);
    }

    /**
     * Keeps the later of the two stored times. For example, last 1000 and temporary 1500 saves
     * 1500. If no temporary time exists it reads as 0, so last 1000 stays 1000.
     */
    public static void updateLastReadingTime(@NonNull String accountId, int valueTypeId) {
        long lastTimeRead = getLastReadingTime(accountId, valueTypeId);
        long lastTimeReadCheck = getTemporaryReadingTime(accountId, valueTypeId);
        ExternalReadingSyncTask.saveLastReadingTime(accountId, valueTypeId, Math.max(lastTimeRead, lastTimeReadCheck));
    }

    private boolean isSameDay(@NonNull NewFlowsheetReading r1, @NonNull NewFlowsheetReading r2) {
        return DateUtil.isSameDay(r1.getDate(), r2.getDate());
    }

    /**
     * The key is a plain concatenation with no separator: account "a1" gives "Last Synca1".
     */
    private static String lastSyncKey(@NonNull String accountId) {
        return "Last Sync" + accountId;
    }

    /**
     * For example, account "a1" and value type 32007 give the key "Last Readinga132007".
     */
    private static String lastReadingKey(@NonNull String accountId, int valueTypeId) {
        return "Last Reading" + accountId + valueTypeId;
    }

    public static long getTemporaryReadingTime(@NonNull String accountId, int valueTypeId) {
        return Preferences.getLong(temporaryReadingKey(accountId, valueTypeId), 0L);
    }

    private static String temporaryReadingKey(@NonNull String accountId, int valueTypeId) {
        return "Temporary Last Reading" + accountId + valueTypeId;
    }

    /**
     * Both values must be Double. The result takes the date and original source of the systolic
     * reading, this task's source, and the combined id 32105 in mmHg.
     */
    private NewFlowsheetReading combineBloodPressure(NewFlowsheetReading systolic, NewFlowsheetReading diastolic) {
        Double systolicValue = (Double) systolic.getValue();
        Double diastolicValue = (Double) diastolic.getValue();
        Double bloodPressure = FlowsheetHelper.combineBloodPressureValues(systolicValue, diastolicValue);
        return NewFlowsheetReading.createCombined(bloodPressure, source, 32105, FlowsheetReadingUnit.MillimetersOfMercury, systolic.getDate(), systolic.getOriginalSource(), isManualEntry);
    }

    /**
     * Fetch access token. Uses the cached token if it has not expired, otherwise requests a new one with the server auth code.
     *
     * @return access token, or null if the request failed
     * @throws IOException exception
     */
    private String fetchAccessToken() throws IOException {
        // The cached value is expected as token, then "&&&", then the expiry in epoch
        // milliseconds.
        String accessToken = AppPreferences.getString(tokenKey);
        if (!StringUtils.isNullOrEmpty(accessToken)) {
            String[] split = accessToken.split("&&&");
            if (split.length == 2) { // Cached value is the token and its expiry time.
                try {
                    // For example, "tok&&&5000" yields "tok" while the current time is at or below
                    // 5000 ms. Later than that, or with an unparsable expiry, the value is cleared
                    // so that a new token is requested.
                    if (Calendar.getInstance().getTimeInMillis() <= Long.parseLong(split[1])) {
                        accessToken = split[0];
                    } else {
                        accessToken = "";
                    }
                } catch (NumberFormatException numberFormatException) {
                    Log.e("MyChartError", numberFormatException.toString());
                    accessToken = "";
                }
            } else {
                accessToken = "";
            }
        }

        // An empty result here, from no cache, an expired entry or a malformed entry, triggers a
        // token request using the server auth code.
        if (StringUtils.isNullOrEmpty(accessToken)) {
            GoogleFitTokenResult accessTokenResult;
            try {
                accessTokenResult = GoogleFitApiClient.fetchAccessToken(authClientId, authScope, serverAuthCode, network);
            } catch (GoogleAuthException | JSONException e) {
                GoogleFitHelper.handleAuthError(contextRef.get(), e, accountId);
                // fetchReadings turns this null into an IllegalStateException, which
                // fetchReadingsAsync reports as a reading error for that value type.
                return null;
            }
            accessToken = accessTokenResult.getAccessToken();
            long expirationTime = accessTokenResult.getExpirationTime();
            // A blank token or a non-positive expiry is reported but still returned, and the empty
            // string then fails the check in fetchReadings.
            if (StringUtils.isNullOrEmpty(accessToken) || expirationTime <= 0) {
                GoogleFitHelper.handleAuthError(contextRef.get(), new IllegalStateException("Received blank access token"), accountId);
            } else {
                try {
                    // Caches the token with its expiry for later calls. If saving fails, the
                    // freshly fetched token is still returned.
                    GoogleFitHelper.saveAccessToken(tokenKey, accessToken, expirationTime);
                } catch (Exception e) {
                    GoogleFitHelper.handleTokenSaveError(contextRef.get());
                }
            }
        }
        return accessToken;
    }

    /**
     * Fetch a list of readings for a specific value type Id.
     *
     * @param timeStart   earliest reading time to include
     * @param timeEnd     end of the requested range
     * @param valueTypeId value type
     * @param pageToken   page token of the request, empty for a fresh request
     * @return List of flowsheet reading. For systolic readings, each systolic reading is followed by its diastolic reading.
     * @throws IOException    i/o exception
     * @throws JSONException  json exception
     */
    private List<NewFlowsheetReading> fetchReadings(@NonNull Date timeStart, @NonNull Date timeEnd, int valueTypeId, @Nullable String pageToken) throws IOException, JSONException {
        List<NewFlowsheetReading> readings = new ArrayList<>();

        // The value type decides whether each point is read as an int or as a double. An unmapped
        // id ends this value type with an IllegalStateException.
        GoogleFitValueType valueType = HealthReadingMapper.getValueType(valueTypeId);
        if (valueType == null) {
            throw new IllegalStateException("Google Fit Value type is null");
        }

        String accessToken = fetchAccessToken();
        if (StringUtils.isNullOrEmpty(accessToken)) {
            throw new IllegalStateException("Access token null or empty");
        }

        // A fresh request resets this type's stored page token to the initial one. The response's
        // nextPageToken may then replace it.
        if (StringUtils.isNullOrEmpty(pageToken)) {
            pageTokens.put(valueTypeId, GoogleFitPageState.initialPageToken());
        }
        String jsonString = "";
        // Flag kept per token key and value type. It marks a previous auth failure, so only the
        // second consecutive one is escalated.
        String failureKey = tokenKey + valueTypeId + "RandomFail";
        try {
            jsonString = GoogleFitApiClient.fetchReadings(accessToken, timeStart, timeEnd, valueTypeId, pageToken, network);
        } catch (GoogleAuthException e) {
            // Only a second consecutive failure is reported as an auth error.
            if (Preferences.getBoolean(failureKey, false)) {
                Preferences.putBoolean(failureKey, false);
                GoogleFitHelper.handleAuthError(contextRef.get(), e, accountId);
            } else {
                Preferences.putBoolean(failureKey, true);
                GoogleFitHelper.handleTransientAuthError(contextRef.get(), e, accountId);
            }
        }
        // After a GoogleAuthException, jsonString is still empty, so the failure ends here as an
        // IllegalStateException.
        if (StringUtils.isNullOrEmpty(jsonString)) {
            throw new IllegalStateException("jsonString response is null");
        }
        // A successful response clears the failure flag, so the next auth failure counts as the
        // first again.
        Preferences.putBoolean(failureKey, false);

        boolean isAggregated = HealthReadingMapper.isAggregatable(valueTypeId);
        boolean systolicBp = valueTypeId == 32007;
        boolean combinedBp = valueTypeId == 32105;
        // Starts from the saved last reading time and is raised to the newest point kept. It is
        // then stored as the temporary reading time.
        long newEndTime = getLastReadingTime(tokenKey, valueTypeId);

        org.json.JSONObject v2ReadingsResponseObject = new org.json.JSONObject(jsonString);

        JSONArray v2ReadingsResponseArray = null;
        int arrayLength = 0;
        // An empty nextPageToken leaves the entry set just before, or any earlier token,
        // untouched.
        if (v2ReadingsResponseObject.has("nextPageToken")) {
            String nextPageToken = v2ReadingsResponseObject.getString("nextPageToken");
            if (!StringUtils.isNullOrEmpty(nextPageToken)) {
                pageTokens.put(valueTypeId, nextPageToken);
            }
        }

        // Points are read from "point" or, failing that, from "insertedDataPoint". If neither key
        // exists the response is rejected.
        if (v2ReadingsResponseObject.has("point")) {
            v2ReadingsResponseArray = v2ReadingsResponseObject.getJSONArray("point");
            arrayLength = v2ReadingsResponseArray.length();
        } else if (v2ReadingsResponseObject.has("insertedDataPoint")) {
            v2ReadingsResponseArray = v2ReadingsResponseObject.getJSONArray("insertedDataPoint");
            arrayLength = v2ReadingsResponseArray.length();
        }

        if (v2ReadingsResponseArray == null) {
            throw new IllegalStateException("expected Json keys not found");
        }

        // Used only to fold aggregated values from the same day into one reading.
        NewFlowsheetReading prevReading = null;
        long earliestReadingTime = Long.MAX_VALUE;
        long latestReadingTime = 0;

        for (int i = 0; i < arrayLength; i++) {
            org.json.JSONObject v2ReadingJson = v2ReadingsResponseArray.getJSONObject(i);
            String timeTakenString = v2ReadingJson.getString("endTimeNanos");
            // Drop the last six digits to turn nanoseconds into milliseconds
            if (timeTakenString.length() <= 6) {
                continue;
            }
            long timeTakenLong = Long.parseLong(timeTakenString.substring(0, timeTakenString.length() - 6));
            // Points that end before the window start are dropped and do not move newEndTime.
            if (timeTakenLong < timeStart.getTime()) {
                continue;
            }

            newEndTime = Math.max(newEndTime, timeTakenLong);
            if (isAggregated && !StringUtils.isNullOrEmpty(pageToken)) {
                // Track the time span of aggregated readings on a paged response.
                earliestReadingTime = Math.min(earliestReadingTime, timeTakenLong);
                latestReadingTime = Math.max(latestReadingTime, timeTakenLong);
                continue;
            }
            // A point with no values is skipped, although it has already raised newEndTime.
            JSONArray valuesArray = v2ReadingJson.getJSONArray("value");
            if (valuesArray.length() <= 0) {
                continue;
            }
            org.json.JSONObject valueObject = valuesArray.getJSONObject(0);

            String dataSourceId = v2ReadingJson.getString("originDataSourceId");
            // The unit comes from this task's data source id for the value type, not from the
            // point's originDataSourceId.
            FlowsheetReadingUnit unit = HealthReadingMapper.resolveUnit(valueTypeId, (String) this.dataSourceIds.get(valueTypeId), FlowsheetReadingExternalSource.GOOGLE_FIT);
            if (valueType == GoogleFitValueType.INTEGER_VALUE) {
                int value = valueObject.getInt(valueType.getValueTypeString());
                // The cast truncates the converted value. For example, 10.7 is stored as 10.
                value = (int) HealthReadingMapper.convertValue(valueTypeId, value, unit);

                NewFlowsheetReading newReading = NewFlowsheetReading.createNumericReading(value, FlowsheetReadingExternalSource.GOOGLE_FIT, valueTypeId, unit, timeTakenLong, isAggregated, dataSourceId, isManualEntry);
                // For aggregated types, values on the same day as the previous reading are summed
                // into it. For example, steps of 1000 and then 500 on one day yield a single
                // reading of 1500.
                if (isAggregated && prevReading != null && isSameDay(prevReading, newReading)) {
                    prevReading.setValue((Double) prevReading.getValue() + value);
                } else {
                    readings.add(newReading);
                    prevReading = newReading;
                }
            } else if (valueType == GoogleFitValueType.FLOAT_POINT_VALUE) {
                double value = valueObject.getDouble(valueType.getValueTypeString());
                value = HealthReadingMapper.convertValue(valueTypeId, value, unit);
                NewFlowsheetReading newReading = NewFlowsheetReading.createNumericReading(value, FlowsheetReadingExternalSource.GOOGLE_FIT, valueTypeId, unit, timeTakenLong, isAggregated, dataSourceId, isManualEntry);
                newReading.setUnit(unit);
                if (isAggregated && prevReading != null && isSameDay(prevReading, newReading)) {
                    prevReading.setValue((Double) prevReading.getValue() + value);
                } else {
                    if (systolicBp || combinedBp) {
                        // Blood pressure points carry the systolic value at index 0 and the
                        // diastolic value at index 1. The diastolic value is converted as type
                        // 32008.
                        org.json.JSONObject diastolicValueObject = valuesArray.getJSONObject(1);

                        double diastolicValue = diastolicValueObject.getDouble(valueType.getValueTypeString());
                        diastolicValue = HealthReadingMapper.convertValue(32008, diastolicValue, unit);
                        if (systolicBp) {
                            NewFlowsheetReading diastolicReading = NewFlowsheetReading.createNumericReading(diastolicValue, FlowsheetReadingExternalSource.GOOGLE_FIT, 32008, unit, timeTakenLong, isAggregated, dataSourceId, isManualEntry);

                            // Systolic is always followed directly by its diastolic reading.
                            // fetchReadingsAsync relies on this order to pair them by index.
                            readings.add(newReading);
                            readings.add(diastolicReading);
                        } else {
                            // For the combined id, both values become one reading dated at the
                            // systolic time.
                            Double bloodPressure = FlowsheetHelper.combineBloodPressureValues(value, diastolicValue);
                            NewFlowsheetReading newBloodPressureReading = NewFlowsheetReading.createCombined(bloodPressure, FlowsheetReadingExternalSource.GOOGLE_FIT, 32105, unit, newReading.getDate(), dataSourceId, isManualEntry);
                            readings.add(newBloodPressureReading);
                        }
                    } else {
                        readings.add(newReading);
                    }
                    prevReading = newReading;
                }
            }
        }
        // Aggregated readings of a paged response are fetched again without a page token,
        // over the whole days they span.
        if (isAggregated && latestReadingTime > 0) {
            // The recursive call below resets this type's entry to the initial token and may
            // overwrite it. The outer value is saved here and then restored or removed after that
            // call.
            String outerPageToken = pageTokens.get(valueTypeId);
            // The empty page token makes the recursive call parse aggregated values normally. That
            // leaves its latestReadingTime at 0, so the recursion stops after one level.
            List<NewFlowsheetReading> additionalReadings = fetchReadings(DateUtil.startOfDay(new Date(earliestReadingTime)), DateUtil.endOfDay(new Date(latestReadingTime)), valueTypeId, "");
            if (outerPageToken != null) {
                pageTokens.put(valueTypeId, outerPageToken);
            } else {
                pageTokens.remove(valueTypeId);
            }
            readings.addAll(additionalReadings);
        }

        // Keyed by tokenKey rather than accountId. updateLastReadingTime can later promote this
        // value.
        ExternalReadingSyncTask.saveTemporaryReadingTime(tokenKey, valueTypeId, newEndTime);
        return readings;
    }

    @Override
    protected Object doInBackground(Object[] voids) {
        return fetchReadingsAsync();
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((Map) result);
    }

    /**
     * Fetch readings for each value type Id. Returns null if the sync cannot run or fails.
     *
     * @param voids unused
     * @return Map (key: valueTypeId, value: List of NewFlowsheetReading)
     */
    protected Map fetchReadingsAsync(Void... voids) {
        // Returning null here makes deliverResult report onSyncFinished(false).
        if (StringUtils.isNullOrEmpty(tokenKey) || valueTypeIds == null || valueTypeIds.length == 0) {
            return null;
        }

        // Check grouped bp (32105 combined, 32007 systolic, 32008 diastolic)
        Set<Integer> filterValueTypes = Arrays.stream(valueTypeIds).boxed().collect(Collectors.toSet());
        // Grouping is decided on the unfiltered ids and applies only when all three blood pressure
        // ids were requested.
        boolean groupedBp = filterValueTypes.contains(32105) && filterValueTypes.contains(32007) && filterValueTypes.contains(32008);

        // The loops below use the filtered ids, while groupedBp was computed from the full list.
        int[] syncValueTypeIds = FlowsheetHelper.filterValueTypeIds(valueTypeIds);
        if (source == FlowsheetReadingExternalSource.HEALTH_CONNECT) {
            if (healthConnectClient == null) { // Health Connect client is unavailable.
                return null;
            }
            // Each row goes on from the changes token stored after its last accepted sync.
            pageTokens.putAll(GoogleFitPageState.getPageTokens(tokenKey, syncValueTypeIds));
            Map data = HealthConnectUtils.fetchReadings(contextRef.get(), accountId, tokenKey, daysToSync, isManualEntry, syncValueTypeIds, dataSourceIds, healthConnectClient, pageTokens);
            // An empty map is passed on, so deliverResult reports onSyncFinished(true) with no
            // readings.
            if (data.isEmpty()) {
                GoogleFitHelper.handleNoNewReadings(contextRef.get(), accountId);
            } else if (groupedBp) {
                // Systolic and diastolic readings are paired by list position, and each pair
                // becomes one combined reading under 32105.
                List<NewFlowsheetReading> systolicReadings = (List<NewFlowsheetReading>) data.get(32007);
                List<NewFlowsheetReading> diastolicReadings = (List<NewFlowsheetReading>) data.get(32008);
                ArrayList<NewFlowsheetReading> analyzedReadings = new ArrayList<>();
                if (systolicReadings != null && diastolicReadings != null) {
                    for (int i = 0; i < systolicReadings.size(); i++) {
                        NewFlowsheetReading systolic = systolicReadings.get(i);
                        NewFlowsheetReading diastolic = diastolicReadings.get(i);
                        NewFlowsheetReading bp = combineBloodPressure(systolic, diastolic);
                        analyzedReadings.add(bp);
                    }
                }
                if (!analyzedReadings.isEmpty()) {
                    data.put(32105, analyzedReadings);
                }
            }
            return data;
        }

        // The Google Fit path cannot request an access token without the server auth code.
        if (StringUtils.isNullOrEmpty(serverAuthCode)) { // Invalid state
            return null;
        }

        Map<Integer, List<NewFlowsheetReading>> data = new HashMap<>();
        Date now = new Date();
        // For example, a daysToSync of 7 sets the window start to exactly seven days before the
        // current time.
        Calendar startDate = Calendar.getInstance();
        startDate.setTime(now);
        startDate.add(Calendar.DATE, -daysToSync);
        Date start = startDate.getTime();
        // Stored tokens from earlier syncs, passed as each request's page token. The pageTokens
        // field instead collects the tokens returned by this run.
        Map<Integer, String> pageTokensMap = GoogleFitPageState.getPageTokens(tokenKey, syncValueTypeIds);

        boolean noNewReadingsFound = true;
        // Value types that share a name are fetched only once.
        Set<String> valueTypeNames = new HashSet<>();
        for (int valueTypeId : syncValueTypeIds) {
            // The set is keyed by the data source id returned from the mapper, so two ids that map
            // to the same name are fetched once, for the first id only.
            String valueTypeName = HealthReadingMapper.getDataSourceId(valueTypeId);
            if (valueTypeNames.contains(valueTypeName)) {
                continue;
            }
            valueTypeNames.add(valueTypeName);
            try {
                List<NewFlowsheetReading> readings = fetchReadings(start, now, valueTypeId, pageTokensMap.get(valueTypeId));
                if (readings.isEmpty()) {
                    continue;
                }

                // The systolic list alternates systolic and diastolic readings, so it is read in
                // steps of two and a trailing unpaired entry is ignored. For example, a size of 5
                // visits i = 0 and 2 and yields two combined readings.
                if (valueTypeId == 32007 && groupedBp) {
                    ArrayList<NewFlowsheetReading> bloodPressureReadings = new ArrayList<>();
                    // Combine systolic + diastolic readings
                    for (int i = 0; i < readings.size() - 1; i += 2) {
                        NewFlowsheetReading systolicReading = readings.get(i);
                        NewFlowsheetReading diastolicReading = readings.get(i + 1);
                        NewFlowsheetReading bloodPressureReading = combineBloodPressure(systolicReading, diastolicReading);
                        bloodPressureReadings.add(bloodPressureReading);
                    }
                    if (!bloodPressureReadings.isEmpty()) {
                        data.put(32105, bloodPressureReadings);
                    }
                }

                // The 32007 entry keeps the full alternating list, including the diastolic
                // readings.
                data.put(valueTypeId, readings);
            } catch (IOException e) {
                // A network failure stops the whole sync, and a null result makes the callback
                // report failure.
                GoogleFitHelper.handleNetworkError(contextRef.get(), e, accountId);
                return null;
            } catch (IllegalStateException | JSONException e) {
                GoogleFitHelper.handleReadingError(contextRef.get(), valueTypeId, e, accountId);
            }
            // Reached only after a non-empty fetch or a handled reading error. An empty list skips
            // it through continue.
            noNewReadingsFound = false;
        }

        if (noNewReadingsFound) {
            GoogleFitHelper.handleNoNewReadings(contextRef.get(), accountId);
        }
        return data;
    }

    protected void deliverResult(Map result) {
        // null means the sync could not run or failed. An empty map means it succeeded with
        // nothing new. Otherwise the readings are delivered together with the page tokens gathered
        // during the run.
        if (result == null) {
            callback.onSyncFinished(false);
        } else if (result.isEmpty()) {
            callback.onSyncFinished(true);
        } else {
            callback.onReadingsReceived(result, pageTokens);
        }
    }
}
