/*
 * Tracks the next upcoming appointment that allows arrival, watches the device location for it,
 * and routes a detected arrival to a check-in screen, a local broadcast or a notification. A round
 * starts in startArrivalCheck. It claims the workflow flag and checks authentication and access.
 * Then it either resumes a stored monitored appointment, or requests a location while fetching
 * future appointments for every person that supports monitoring. When the last response arrives,
 * pickNextAppointment picks the earliest eligible appointment not on the stored blacklist, and
 * startArrivalFlow records it as pending for the location listener. All state is static and
 * shared, and notifyAppointmentUpdated closes each round by clearing the workflow flag, the
 * callback and the pending fields.
 */
package epic.mychart.android.library.location;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.widget.Toast;

import androidx.lifecycle.LifecycleOwner;

import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2017;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2022;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.google.android.gms.common.api.ApiException;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.classes.WPAPIUserManager;
import epic.mychart.android.library.api.enums.WPAPIAppointmentArrivalStatus;
import epic.mychart.android.library.api.enums.WPAPIAppointmentSelfArrivalMechanism;
import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus;
import epic.mychart.android.library.api.interfaces.IWPAppointment;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.Services.FutureAppointmentsParser;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.CustomObjectError;
import epic.mychart.android.library.general.AccessResult;
import epic.mychart.android.library.general.PatientData;
import epic.mychart.android.library.general.PersonProvider;
import epic.mychart.android.library.location.activities.AppointmentArrivalCheckInActivity;
import epic.mychart.android.library.location.interfaces.LocationUpdateListener;
import epic.mychart.android.library.location.models.AppointmentArrivalEventTracker;
import epic.mychart.android.library.location.models.AppointmentArrivalFeatureStatus;
import epic.mychart.android.library.location.models.CheckInData;
import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.LocationUtil;
import epic.mychart.android.library.utilities.XmlParserUtil;
import epic.mychart.android.library.utilities.NotificationUtil;
import epic.mychart.android.library.utilities.NotificationIntents;
import epic.mychart.android.library.utilities.Preferences;
import epic.mychart.android.library.utilities.StringMatchUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Coordinates geolocation arrival monitoring, check-in launches, and
 * related callbacks for appointments across organizations.
 */
public final class AppointmentLocationManager {
    /**
     * Set by tryBeginCheckIn and cleared by setCheckInInFlight(false), which resetMonitoring and
     * showArrivalNotification call. The class is final, so protected here gives only package
     * access.
     */
    protected static final AtomicBoolean checkInInFlight = new AtomicBoolean(false);
    /**
     * Guards against overlapping arrival checks. tryStartWorkflow claims it with a
     * compare-and-set, and notifyAppointmentUpdated or resetMonitoring releases it.
     */
    private static final AtomicBoolean workflowStarted = new AtomicBoolean(false);
    /**
     * Set by startArrivalFlow and read by the location listener. notifyAppointmentUpdated clears
     * it to null, so each pending appointment is checked at most once.
     */
    private static Appointment pendingAppointment;
    /**
     * Person index that goes with pendingAppointment. notifyAppointmentUpdated resets it to -1
     * when nothing is pending.
     */
    private static int pendingIndex;
    /**
     * Written by the location listener just before it calls monitorAppointment. monitorAppointment
     * clears it after a non-null appointment has been checked, so each location is used for one
     * check only.
     */
    private static Location lastLocation;
    /**
     * Appointment set from outside through setMonitoredAppointment. startMonitoringFlow routes it
     * if it still belongs to the current organization and patient, and routeArrival clears it.
     */
    private static MonitoredForArrivalAppointment monitoredAppointment;
    /**
     * Starts as the no-op onAppointmentUpdated. startMonitoringFlow replaces it with the caller's
     * callback, and each notifyAppointmentUpdated fires it and puts back a fresh no-op.
     */
    private static UpdateCallback updateCallback = createUpdateCallback();
    private static CheckInListener checkInListener;
    /**
     * Optional override for arrival routing. When it is null, getArrivalHandler falls back to the
     * default handler, which goes through processArrival.
     */
    private static ArrivalHandler arrivalHandler;

    /** The default handler used by the manager. Will route the arrival to the appropriate component for handling. */
    private static final ArrivalHandler defaultArrivalHandler = AppointmentLocationManager::handleArrival;

    /** The local listener for handle our location update request */
    private static LocationUpdateListener arrivalListener;

    /** Identifies different ways the user or system can arrive or be routed to self-arrival. */
    public enum SelfArrivalMechanism {
        /**
         * Each constant carries the integer sent to the server as the selfArrivalMechanism
         * parameter. fromValue relies on these integers being distinct.
         */
        UNKNOWN(0),
        GEOLOCATION(1),
        BLUETOOTH_BEACON(2),
        USER_INITIATED_SELF_ARRIVAL(3),
        SMS(4),
        ECHECK_IN_REDIRECT(5),
        DEMOGRAPHIC_AUTHENTICATION(7);

        private final int _value;

        public int getValue() {
            return _value;
        }

        /** Maps SDK arrival mechanism enums onto the API parameter values. */
        public static int getValue(WPAPIAppointmentSelfArrivalMechanism e) {
            // Only the beacon and user-initiated mechanisms get their own value. GEOLOCATION and
            // every other constant fall to the default and map to 1. A null argument makes the
            // switch throw NullPointerException.
            switch (e) {
                case BLUETOOTH_BEACONS:
                    return SelfArrivalMechanism.BLUETOOTH_BEACON.getValue();
                case USER_INITIATED:
                    return SelfArrivalMechanism.USER_INITIATED_SELF_ARRIVAL.getValue();
                case GEOLOCATION:
                default:
                    return SelfArrivalMechanism.GEOLOCATION.getValue();
            }
        }

        SelfArrivalMechanism(int value) {
            this._value = value;
        }

        /**
         * Linear search over the constants. For example, fromValue(2) returns BLUETOOTH_BEACON.
         */
        public static SelfArrivalMechanism fromValue(int value) {
            for (SelfArrivalMechanism arrivalMethod : SelfArrivalMechanism.values()) {
                if (arrivalMethod.getValue() == value) {
                    return arrivalMethod;
                }
            }
            // No constant matches, as with fromValue(8), so null is returned and callers must
            // check for it.
            return null;
        }
    }

    /** Callback for completion of an update round-trip to the server. */
    public interface UpdateCallback {
        /**
         * Receives the appointment now being monitored, or null when the round ended with nothing
         * to monitor.
         */
        void didFinishUpdate(IWPAppointment appointment);
    }

    /** Listener for check-in workflow completion. */
    public interface CheckInListener {
        void didFinishCheckInWorkflow(WPAPIAppointmentArrivalStatus status);

        void didCancelCheckInWorkflow();
    }

    /** Intercepts arrivals detected by geolocation so they can be routed appropriately. */
    public interface ArrivalHandler {
        /**
         * Called from monitorAppointment when the last location is already near the appointment,
         * and from startMonitoringFlow when a stored monitored appointment is resumed.
         */
        void onArrival(Context context, MonitoredForArrivalAppointment appt);
    }

    /**
     * Private so the class cannot be instantiated, since every member is static.
     */
    private AppointmentLocationManager() {
    }

    public static ArrivalHandler getArrivalHandler() {
        return arrivalHandler != null ? arrivalHandler : defaultArrivalHandler;
    }

    /**
     * Synchronized only against itself, because no other method here takes the class lock. A null
     * context returns before anything changes. Otherwise the current callback is flushed with the
     * appointment currently monitored, a no-op callback is installed, and both flags are cleared
     * so the next check can start.
     */
    public static synchronized void resetMonitoring(Context context) {
        if (context == null) {
            return;
        }

        if (updateCallback != null) {
            updateCallback.didFinishUpdate(AppointmentArrivalMonitoringManager.getCurrentArrivalAppointment(context));
        }

        updateCallback = createUpdateCallback();
        setCheckInInFlight(false);
        setWorkflowStarted(false);
    }

    /**
     * A null appointment returns before lastLocation is cleared, so a location that arrived early
     * is kept for the next call.
     */
    public static void monitorAppointment(Context context, Appointment appointment, int orgIndex) {
        if (appointment == null) {
            return;
        }

        MonitoredForArrivalAppointment arrivalAppt = new MonitoredForArrivalAppointment(appointment, orgIndex);

        // Notifying first fires the callback with the new appointment and releases the workflow
        // flag. It also clears pendingAppointment, so the listener's later location updates find
        // nothing pending.
        notifyAppointmentUpdated(context, arrivalAppt);

        // Route the arrival now if the last known location already places the user at the appointment
        if (arrivalAppt.isArrivalAllowed()
                && LocationUtil.isWithinArrivalWindow(arrivalAppt)
                && arrivalAppt.isNearLocation(lastLocation)) {
            // Arrival is routed right away only when all three checks pass: the appointment allows
            // arrival, the current time is inside its arrival window, and the last location is
            // near it. Otherwise the visit is handed to the monitoring manager to be tracked.
            getArrivalHandler().onArrival(context, arrivalAppt);
        } else {
            AppointmentArrivalMonitoringManager.markVisitTracked(context, arrivalAppt);
        }

        // Cleared so a later monitorAppointment call cannot reuse this reading.
        lastLocation = null;
    }

    /**
     * Returns with no callback fired when another round already holds the workflow flag. A session
     * that is not fully authenticated ends the round with null. With no patients, the round ends
     * with the currently monitored appointment and nothing is fetched.
     */
    public static void startArrivalCheck(Context context, UpdateCallback callback) {
        if (!tryStartWorkflow()) {
            return;
        }

        if (WPAPIUserManager.getAuthenticationStatus() != WPAPIAuthenticationStatus.FULLY_AUTHENTICATED) {
            notifyAppointmentUpdated(context, null);
            return;
        }

        if (PatientData.getAllPatients().size() == 0) {
            // Refresh geolocation monitor with current status of upcoming appointment
            notifyAppointmentUpdated(context, AppointmentArrivalMonitoringManager.getCurrentArrivalAppointment(context));
            return;
        }

        // Collect event tracker
        if (WebServer.currentServer != null) {
            // The monitoring-started event is recorded only when a current server exists to supply
            // the organization id.
            AppointmentArrivalEventTracker.shared.trackMonitoringStarted(context, WebServer.currentServer.getOrgId());
        }

        startMonitoringFlow(context, callback);
    }

    /**
     * Default arrival handler. A null appointment is ignored, and any other appointment goes
     * through processArrival, which also checks isArrivalAllowed.
     */
    private static void handleArrival(Context context, MonitoredForArrivalAppointment appt) {
        if (appt != null) {
            processArrival(context, appt);
        }
    }

    /**
     * Clearing this lets the next startArrivalCheck or restartMonitoring call proceed.
     */
    public static void setWorkflowStarted(boolean started) {
        workflowStarted.set(started);
    }

    public static CheckInListener getCheckInListener() {
        return checkInListener;
    }

    /**
     * The checks run in order, so the first match wins. For example, if onboarding has been shown
     * and the feature setting is on but the feature is not fully enabled, the result is
     * MISSING_SETUP_REQUIREMENT. If the setting is off, the result is DISABLED.
     */
    public static AppointmentArrivalFeatureStatus getArrivalFeatureStatus(Context context) {
        if (LocationUtil.isArrivalFeatureEnabled(context)) {
            return AppointmentArrivalFeatureStatus.ENABLED;
        }

        if (!LocationUtil.hasShownOnboarding()) {
            return AppointmentArrivalFeatureStatus.ONBOARDING_NOT_SHOWN;
        }

        if (LocationUtil.isFeatureSettingEnabled()) {
            return AppointmentArrivalFeatureStatus.MISSING_SETUP_REQUIREMENT;
        }

        return AppointmentArrivalFeatureStatus.DISABLED;
    }

    /** Broadcasts an update so interested components can react, then clears state for the next round. */
    public static void notifyAppointmentUpdated(Context context, MonitoredForArrivalAppointment arrivalAppointment) {
        // The broadcast carries no extras, so receivers must read the current state through the
        // manager's accessors. It is sent before the callback runs.
        BroadcastManager.sendLocalBroadcast(context, "epic.mychart.android.library.broadcast.AppointmentLocationManager#ACTION_APPOINTMENT_ARRIVAL_MONITORED_APPOINTMENT_UPDATED");

        // Releasing the flag here ends the round, so startArrivalCheck can run again even from
        // inside the callback.
        setWorkflowStarted(false);

        // The callback is fired once and then replaced, so a caller's callback receives at most
        // one result per round.
        if (updateCallback != null) {
            updateCallback.didFinishUpdate(arrivalAppointment);
        }

        // Always provision a fresh callback
        updateCallback = createUpdateCallback();

        // Clearing the pending fields makes later location updates hand monitorAppointment a null
        // appointment, which returns at once.
        pendingAppointment = null;
        pendingIndex = -1;
    }

    /**
     * Returns a method reference to onAppointmentUpdated, which has an empty body, so the default
     * callback does nothing.
     */
    private static UpdateCallback createUpdateCallback() {
        return AppointmentLocationManager::onAppointmentUpdated;
    }

    /**
     * The listener is created once and shared. It keeps the application context of the first
     * caller rather than an Activity, and later calls return the same instance whatever context
     * they pass. The context must not be null.
     */
    public static LocationUpdateListener getArrivalListener(Context context) {
        final Context appContext = context.getApplicationContext();

        if (arrivalListener == null) {
            arrivalListener = new LocationUpdateListener() {
                @Override
                public void onRequestCancelled() {
                    // IGNORE
                }

                @Override
                public void onLocationUpdate(Location location) {
                    // Each update stores the location and then checks whatever appointment is
                    // pending. When nothing is pending, monitorAppointment returns at once and the
                    // location stays stored for startArrivalFlow.
                    setLastLocation(location);
                    monitorAppointment(appContext, getPendingAppointment(), getPendingIndex());
                }

                @Override
                public void onRequestStarted() {
                    // IGNORE
                }

                @Override
                public void onLocationError(ApiException error) {
                    // IGNORE
                }
            };
        }

        return arrivalListener;
    }

    /**
     * Determines and displays logic to handle a user's arrival
     * at an appointment
     *
     * @param context  The context to use
     * @param appt The appointment that the user arrived at
     */
    public static void routeArrival(Context context, MonitoredForArrivalAppointment appt) {
        // Remove "monitoring in flight"
        setMonitoredAppointment(null);

        // Outcome table: authenticated, in the foreground, current organization and current
        // patient starts check-in (or a broadcast when the context is not an Activity).
        // Authenticated at another organization posts the wrong-provider notification.
        // Authenticated in the background, current organization and patient posts the arrival
        // notification. Authenticated at the current organization for another patient shows
        // nothing. Not authenticated posts the arrival notification. The arrival is recorded in
        // every case.
        boolean isAuthenticated = WPAPIUserManager.getAuthenticationStatus() == WPAPIAuthenticationStatus.FULLY_AUTHENTICATED;
        boolean isInForeground = MyChartManager.isAppInForeground();
        // Holds the appointment's organization id. It is compared with the current server and used
        // as the csn and group of any notification.
        String apptCsn = appt.getOrganizationId();
        String apptPatientId = appt.getPatientId();
        if (isAuthenticated) {
            String currentPatientId = null;
            if (ContextProvider.getInstance().getOrganizationContext() != null
                    && ContextProvider.getInstance().getOrganizationContext().getUsers() != null
                    && ContextProvider.getInstance().getOrganizationContext().getUsers().get(0) != null) {
                // The current patient is taken as the identifier of the first user in the
                // organization context. It stays null when any part of that chain is null.
                currentPatientId = ((IPEUser) ContextProvider.getInstance().getOrganizationContext().getUsers().get(0)).getIdentifier();
            }
            boolean isCheckInEligible = !StringMatchUtils.isNullOrEmpty(apptCsn) && WebServer.isCurrentOrganization(apptCsn);
            // Both ids must be non-empty and equal ignoring case. For example, "ab12" matches
            // "AB12".
            boolean isForCurrentPatient = !StringMatchUtils.isNullOrEmpty(currentPatientId) && !StringMatchUtils.isNullOrEmpty(apptPatientId) && currentPatientId.equalsIgnoreCase(apptPatientId);

            if (isInForeground) {
                if (isCheckInEligible) {
                    if (isForCurrentPatient) {
                        if (context instanceof Activity) {

                            WPAPIAppointmentSelfArrivalMechanism selfArrivalMethod = appt.getSelfArrivalMechanism();
                            boolean isBluetoothBeacon = selfArrivalMethod == WPAPIAppointmentSelfArrivalMechanism.BLUETOOTH_BEACONS;
                            // Beacon sets only the beacon flag. Geolocation sets neither flag. Any
                            // other mechanism sets the user-initiated flag. buildCheckInIntent
                            // turns these flags back into BLUETOOTH_BEACON, GEOLOCATION or
                            // USER_INITIATED_SELF_ARRIVAL, with auto check-in set to true.
                            boolean isUserInitiatingSelfArrival = selfArrivalMethod != WPAPIAppointmentSelfArrivalMechanism.GEOLOCATION && !isBluetoothBeacon;
                            context.startActivity(buildCheckInIntent(context,
                                    appt.getCsn(),
                                    false,
                                    appt.getDisplayTime(),
                                    appt.getPatient(),
                                    isBluetoothBeacon,
                                    isUserInitiatingSelfArrival,
                                    true,
                                    null,
                                    appt));
                        } else {
                            // Without an Activity to launch from, hand the arrival off as a local broadcast
                            Intent broadcastIntent = new Intent("epic.mychart.android.library.broadcast.AppointmentLocationManager#ACTION_APPOINTMENT_ARRIVAL_LOCAL_ARRIVAL");
                            // The appointment travels as its encrypted string, so a receiver that
                            // has an Activity can rebuild it and launch check-in.
                            broadcastIntent.putExtra("AppointmentLocationManager#EXTRA_APPOINTMENT_ARRIVAL_ENCRYPTED_APPOINTMENT", appt.getEncryptedString());
                            BroadcastManager.sendLocalBroadcastIntent(context, broadcastIntent);
                        }
                    }
                } else {
                    // The flag picks the wrong-provider text in showArrivalNotification instead of
                    // the appointment-time text.
                    boolean isNotCheckInEligible = true;
                    showArrivalNotification(context, appt, apptCsn, isNotCheckInEligible);
                }
            } else if (isCheckInEligible) {
                if (isForCurrentPatient) {
                    showArrivalNotification(context, appt, apptCsn, false);
                }
            } else {
                boolean isNotCheckInEligible = true;
                showArrivalNotification(context, appt, apptCsn, isNotCheckInEligible);
            }
        } else {
            showArrivalNotification(context, appt, apptCsn, false);
        }

        // Runs on every branch, including when nothing is shown, so the arrival store records
        // every routed arrival.
        ArrivalAppointmentStore.getInstance().recordArrival(context, appt);

    }


    /**
     * Pre-seeds one empty list per person index that supports arrival monitoring. The key set is
     * fixed before any request starts, so the map size is the number of responses expected.
     * Whichever response brings fetchedCount up to that size finishes the round. For example, with
     * three organizations, the third response to arrive triggers selection, or triggers failure if
     * any onError ran.
     */
    private static void fetchFutureAppointments(final Context context) {
        final Map<Integer, ArrayList<Appointment>> futureAppointments = new ConcurrentHashMap<>();
        for (int i = 0; i < PatientData.getAllPatients().size(); i++) {
            if (LocationUtil.supportsArrivalMonitoring(PersonProvider.getInstance().getPerson(i))) {
                futureAppointments.put(i, new ArrayList<>());
            }
        }

        if (futureAppointments.size() > 0) {
            final AtomicInteger fetchedCount = new AtomicInteger(0);
            final AtomicBoolean hasError = new AtomicBoolean(false);
            for (final Integer orgIndex : futureAppointments.keySet()) {
                AppointmentService.getFutureAppointments(orgIndex,
                        new AppointmentService.ResponseListener() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    FutureAppointmentsParser parser = new FutureAppointmentsParser();
                                    parser.parse(XmlParserUtil.createParser(response), "GetFutureAppointmentsResponse");
                                    // Adds into the list seeded for this index, so results stay
                                    // grouped by person index for pickNextAppointment.
                                    futureAppointments.get(orgIndex).addAll(parser.getAppointments());
                                    if (fetchedCount.incrementAndGet() == futureAppointments.size()) {
                                        if (!hasError.get()) {
                                            selectNextAppointment(context, futureAppointments);
                                        } else {
                                            onFetchFailed(context);
                                        }
                                    }
                                } catch (XmlPullParserException | IOException ignored) {
                                    // A response that cannot be parsed still counts as finished
                                    // but does not set hasError, so that index simply contributes
                                    // no appointments.
                                    if (fetchedCount.incrementAndGet() == futureAppointments.size()) {
                                        if (!hasError.get()) {
                                            selectNextAppointment(context, futureAppointments);
                                        } else {
                                            onFetchFailed(context);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onError(CustomObjectError error) {
                                // Sets hasError before counting, so whichever response arrives
                                // last takes the failure path even if it succeeded itself.
                                hasError.set(true);
                                if (fetchedCount.incrementAndGet() == futureAppointments.size()) {
                                    onFetchFailed(context);
                                }
                            }
                        });
            }
        } else {
            // No person supports monitoring, so existing monitoring for the current organization
            // is stopped and the round ends with null.
            AppointmentArrivalMonitoringManager.stopAllForCurrentOrg(context);
            notifyAppointmentUpdated(context, null);
        }
    }


    /**
     * Atomically marks a check-in as in-flight.
     *
     * @return {@code true} if a check-in was already in flight, {@code false} if this call started it
     */
    public static boolean tryBeginCheckIn() {
        // The caller may proceed only when this returns false. A second caller gets true until
        // setCheckInInFlight(false) clears the flag.
        return checkInInFlight.getAndSet(true);
    }


    /**
     * Clears the check-in listener.
     */
    public static void clearCheckInListener() {
        checkInListener = null;
    }

    private static void showServerError(Context context) {
        AppointmentArrivalMonitoringManager.stopAllForCurrentOrg(context);
        notifyAppointmentUpdated(context, null);
        if (WPAPIUserManager.getAuthenticationStatus() != WPAPIAuthenticationStatus.FULLY_AUTHENTICATED) {
            // Monitoring stops and the round ends either way. The toast appears only when the
            // session is not fully authenticated.
            Toast.makeText(context, R.string.wp_generic_servererror, Toast.LENGTH_LONG).show();
        }
    }


    /** Re-runs monitoring using the current completion callback. */
    public static void restartMonitoring(Context context) {
        // After any completed round, updateCallback is the no-op again. If a round is still
        // running, startArrivalCheck returns without doing anything.
        startArrivalCheck(context, updateCallback);
    }

    static Appointment getPendingAppointment() {
        return pendingAppointment;
    }

    static int getPendingIndex() {
        return pendingIndex;
    }

    static void setLastLocation(Location location) {
        lastLocation = location;
    }

    /**
     * Package-level entry point used by the fetch callbacks. It delegates to pickNextAppointment.
     */
    static void selectNextAppointment(Context context, Map<Integer, ArrayList<Appointment>> futureAppointments) {
        pickNextAppointment(context, futureAppointments);
    }

    static void onFetchFailed(Context context) {
        showServerError(context);
    }

    /**
     * Convenience form: csn not encrypted, auto check-in off, and no tickler or monitored
     * appointment.
     */
    public static Intent createCheckInIntent(Context context, String csn,
                                             Date displayTime, PatientData patient,
                                             boolean isBluetoothBeacons, boolean isUserInitiatingSelfArrival) {
        return createCheckInIntentWithAppointment(context, csn,
                displayTime, patient,
                isBluetoothBeacons, isUserInitiatingSelfArrival,
                false, null);
    }

    /**
     * The ticklerId reaches the server as the ticklerMethod parameter, but only on the web
     * self-arrival path.
     */
    public static Intent createCheckInIntentWithTickler(Context context, String csn,
                                                        Date displayTime, PatientData patient,
                                                        boolean isBluetoothBeacons, boolean isUserInitiatingSelfArrival,
                                                        String ticklerId) {
        return buildCheckInIntent(context, csn, false,
                displayTime, patient,
                isBluetoothBeacons, isUserInitiatingSelfArrival,
                false, ticklerId, null);
    }

    public static Intent createCheckInIntentWithAppointment(Context context, String csn,
                                                            Date displayTime, PatientData patient,
                                                            boolean isBluetoothBeacons, boolean isUserInitiatingSelfArrival,
                                                            boolean isAutoCheckIn,
                                                            MonitoredForArrivalAppointment appt) {
        return buildCheckInIntent(context, csn, false,
                displayTime, patient,
                isBluetoothBeacons, isUserInitiatingSelfArrival,
                isAutoCheckIn, null, appt);
    }

    public static Intent createSelfArrivalIntent(Context context, String externalCsn, boolean isCsnEncrypted,
                                                 SelfArrivalMechanism selfArrivalMechanism,
                                                 String ticklerId) {
        // Returns null when the 2022 arrival service is unavailable, so callers must handle null.
        // Because of this check, the intent built below always takes the web path.
        if (!PersonProvider.isServiceAvailable(EpicServicesAvailable2022.MO_APPOINTMENT_ARRIVAL)) {
            return null;
        }

        return buildSelfArrivalIntent(context, externalCsn, isCsnEncrypted,
                null, PersonProvider.getCurrentPatient(),
                selfArrivalMechanism, false,
                ticklerId, null);
    }

    public static Intent buildSelfArrivalIntent(Context context, String externalCsn, boolean isCsnEncrypted,
                                                Date retrievedAppointmentTime, PatientData patient,
                                                SelfArrivalMechanism selfArrivalMechanism,
                                                boolean isAutoCheckIn,
                                                String ticklerId,
                                                MonitoredForArrivalAppointment appt) {
        // Both contexts come from the current server and current user. Only the patient varies
        // with the argument.
        UserContext userContext = ContextProvider.getInstance().getUserContext(WebServer.currentServer, PersonProvider.getCurrentUser());

        PatientContext patientContext = ContextProvider.getInstance().getPatientContext(WebServer.currentServer, PersonProvider.getCurrentUser(), patient);

        CheckInData checkInData;
        boolean isBluetoothBeacons;
        boolean isUserInitiatingSelfArrival;
        // GEOLOCATION sets neither flag and BLUETOOTH_BEACON sets the beacon flag. All other
        // constants, including UNKNOWN and SMS, set the user-initiated flag. A null mechanism
        // throws NullPointerException.
        switch (selfArrivalMechanism) {
            case GEOLOCATION:
                isBluetoothBeacons = false;
                isUserInitiatingSelfArrival = false;
                break;

            case BLUETOOTH_BEACON:
                isBluetoothBeacons = true;
                isUserInitiatingSelfArrival = false;
                break;

            default:
                isBluetoothBeacons = false;
                isUserInitiatingSelfArrival = true;
                break;
        }

        // Worked example: encrypted csn "X" with BLUETOOTH_BEACON, not from snooze and no tickler,
        // yields the parameters csn=X, isCSNEncrypted=1 and selfArrivalMechanism=2. The
        // self-arrival web page opens with a close button and a delegate holding the check-in
        // data.
        if (PersonProvider.isServiceAvailable(EpicServicesAvailable2022.MO_APPOINTMENT_ARRIVAL)) {
            List<Parameter> parameters = new ArrayList<>();
            parameters.add(new Parameter("csn", externalCsn));
            if (isCsnEncrypted) {
                parameters.add(new Parameter("isCSNEncrypted", "1"));
            }
            parameters.add(new Parameter("selfArrivalMechanism", String.valueOf(selfArrivalMechanism.getValue())));
            // This parameter is added only when a monitored appointment is supplied and it came
            // from a snooze.
            if (appt != null && appt.isFromSnooze()) {
                parameters.add(new Parameter("isInitiatedFromSnooze", "1"));
            }
            if (!StringUtils.isNullOrWhiteSpace(ticklerId)) {
                parameters.add(new Parameter("ticklerMethod", ticklerId));
            }

            MyChartWebArgs args = new MyChartWebArgs(
                    userContext, patientContext,
                    "self-arrival", parameters);
            checkInData = new CheckInData(externalCsn, isCsnEncrypted,
                    retrievedAppointmentTime, patient,
                    isBluetoothBeacons, isUserInitiatingSelfArrival, isAutoCheckIn,
                    appt);
            return ComponentActivity.makeIntent(context,
                    MyChartWebViewFragment.newInstance(
                            args,
                            new SelfArrivalWebDelegate(checkInData),
                            context.getString(R.string.wp_appointment_arrival_setting_title),
                            MyChartWebViewFragment.ButtonStyle.CLOSE,
                            true)
            );
        } else {
            // The native check-in activity path always stores the csn as not encrypted, whatever
            // isCsnEncrypted was passed.
            checkInData = new CheckInData(externalCsn, false,
                    retrievedAppointmentTime, patient,
                    isBluetoothBeacons, isUserInitiatingSelfArrival, isAutoCheckIn,
                    appt);
            return AppointmentArrivalCheckInActivity.makeIntent(context, patientContext, checkInData);
        }
    }

    public static Intent buildCheckInIntent(Context context, String csn,
                                            boolean isCsnEncrypted,
                                            Date retrievedAppointmentTime, PatientData patient,
                                            boolean isBluetoothBeacons, boolean isUserInitiatingSelfArrival,
                                            boolean isAutoCheckIn,
                                            String ticklerId,
                                            MonitoredForArrivalAppointment appt) {
        // The beacon flag wins over the user-initiated flag, and with neither set the mechanism
        // stays GEOLOCATION. For example, passing both as true gives BLUETOOTH_BEACON.
        SelfArrivalMechanism selfArrivalMechanism = SelfArrivalMechanism.GEOLOCATION;
        if (isBluetoothBeacons) {
            selfArrivalMechanism = SelfArrivalMechanism.BLUETOOTH_BEACON;
        } else if (isUserInitiatingSelfArrival) {
            selfArrivalMechanism = SelfArrivalMechanism.USER_INITIATED_SELF_ARRIVAL;
        }
        return buildSelfArrivalIntent(context, csn, isCsnEncrypted,
                retrievedAppointmentTime, patient,
                selfArrivalMechanism, isAutoCheckIn,
                ticklerId, appt);
    }

    /**
     * Account and device checks come first: login, server support, device version (checked only
     * when the selected server enables it), then device security. Before onboarding has been
     * shown, access is allowed without any permission checks. After that, the feature setting and
     * base location permission are required, and then both precise and background location
     * permissions.
     */
    public static AccessResult getArrivalAccessResult(Context context) {
        if (!PersonProvider.getInstance().isLoggedIn()) {
            return AccessResult.NOT_AUTHENTICATED;
        } else if (!PersonProvider.isServiceAvailable(EpicServicesAvailable2017.GEOLOCATION_SIGNIN)) {
            return AccessResult.MISSING_SERVER_UPDATE;
        } else if (WebServer.getSelectedServer().isDeviceVersionCheckEnabled() && !LocationUtil.isDeviceVersionSupported(context)) {
            return AccessResult.DEVICE_VERSION_NOT_SUPPORTED;
        } else if (!LocationUtil.hasDeviceSecurity()) {
            return AccessResult.MISSING_SECURITY;
        }
        if (!LocationUtil.hasShownOnboarding()) {
            return AccessResult.ACCESS_ALLOWED; // Skip any app permission checks until onboarding has been shown
        } else if (!LocationUtil.isFeatureSettingEnabled()) {
            return AccessResult.FEATURE_SETTING_DISABLED;
        } else if (!com.brivitra.patientengagement.core.utilities.LocationUtil.hasLocationPermission(context)) {
            return AccessResult.MISSING_APP_PERMISSION;
        } else if (LocationUtil.hasPreciseLocationPermission(context) && LocationUtil.hasBackgroundLocationPermission(context)) {
            return AccessResult.ACCESS_ALLOWED;
        } else {
            return AccessResult.MISSING_APP_PERMISSION;
        }
    }

    public static void startArrivalFlow(Context context, Appointment appointment, int orgIndex) {
        // Monitoring for the current organization is stopped first, so a null target also leaves
        // nothing being monitored.
        AppointmentArrivalMonitoringManager.stopAllForCurrentOrg(context);

        if (appointment == null) {
            notifyAppointmentUpdated(context, null);
            return;
        }

        // Stored before branching, so the location listener can check this appointment when a
        // location arrives later.
        pendingAppointment = appointment;
        pendingIndex = orgIndex;

        if (!LocationUtil.hasShownOnboarding() && context instanceof Activity) {
            // Onboarding opens only when the context is an Activity. Other contexts skip ahead to
            // the feature check. On this path the pending appointment stays set and no
            // notification is sent.
            context.startActivity(ArrivalOnboarding.makeIntent(context, ContextProvider.getInstance().getUserContext(WebServer.currentServer, PersonProvider.getCurrentUser())));
        } else if (!LocationUtil.isArrivalFeatureEnabled(context)) {
            notifyAppointmentUpdated(context, null);
        } else {
            // A location that arrived before the appointment list was kept in lastLocation, so it
            // is used in this check.
            monitorAppointment(context, appointment, orgIndex);
        }
    }

    /**
     * When access is not allowed, monitoring is disabled for that reason and snooze is cancelled.
     * The round then ends through the callback already installed, because the caller's callback
     * has not been stored yet.
     */
    private static void startMonitoringFlow(Context context, UpdateCallback callback) {
        AccessResult result = getArrivalAccessResult(context);
        if (result != AccessResult.ACCESS_ALLOWED) {
            AppointmentArrivalMonitoringManager.disableOnMissingPermission(context, result);
            notifyAppointmentUpdated(context, AppointmentArrivalMonitoringManager.getCurrentArrivalAppointment(context));
            AppointmentArrivalMonitoringManager.cancelSnooze(context);
            return;
        }

        // If we started a "monitoring in flight", continue with routing arrival process
        if (monitoredAppointment != null) {
            String apptCsn = monitoredAppointment.getOrganizationId();
            String apptPatientId = monitoredAppointment.getPatientId();
            String currentPatientId = null;
            if (ContextProvider.getInstance().getOrganizationContext() != null
                    && ContextProvider.getInstance().getOrganizationContext().getUsers() != null
                    && ContextProvider.getInstance().getOrganizationContext().getUsers().get(0) != null) {
                currentPatientId = ((IPEUser) ContextProvider.getInstance().getOrganizationContext().getUsers().get(0)).getIdentifier();
            }

            boolean isCheckInEligible = !StringMatchUtils.isNullOrEmpty(apptCsn) && WebServer.isCurrentOrganization(apptCsn);
            boolean isForCurrentPatient = !StringMatchUtils.isNullOrEmpty(currentPatientId) && !StringMatchUtils.isNullOrEmpty(apptPatientId) && currentPatientId.equalsIgnoreCase(apptPatientId);
            // A resumed appointment is routed only if it belongs to the current organization and
            // patient and still allows arrival. Otherwise it is discarded and the normal fetch
            // continues.
            if (isCheckInEligible && isForCurrentPatient && monitoredAppointment.isArrivalAllowed()) {
                getArrivalHandler().onArrival(context, monitoredAppointment);
                setMonitoredAppointment(null);
                notifyAppointmentUpdated(context, null);
                return;
            } else {
                setMonitoredAppointment(null);
            }
        }

        // The caller's callback is installed only here, so the next notifyAppointmentUpdated fires
        // it.
        AppointmentLocationManager.updateCallback = callback;

        if (LocationUtil.isArrivalFeatureEnabled(context)) {
            // The context is cast to LifecycleOwner, so it must be one whenever the feature is
            // enabled.
            LocationRequestManager.getInstance(context).requestLocation((LifecycleOwner) context, getArrivalListener(context));
        }

        // The fetch runs whether or not a location was requested. Its completion leads to
        // pickNextAppointment and startArrivalFlow.
        fetchFutureAppointments(context);
    }

    /**
     * Ignores null appointments and those that no longer allow arrival. Monitoring for this
     * appointment stops before routing.
     */
    public static void processArrival(Context context, MonitoredForArrivalAppointment appt) {
        if (appt == null || !appt.isArrivalAllowed()) {
            return;
        }

        AppointmentArrivalMonitoringManager.stopMonitoring(context, appt);
        routeArrival(context, appt);
    }

    private static void showArrivalNotification(Context context, MonitoredForArrivalAppointment arrivedAppointment, String csn, boolean isNotCheckinEligible) {
        String title = context.getString(R.string.app_name);
        String text;
        // The wrong-provider text takes priority. Otherwise the appointment time is formatted as a
        // time when it is present, and a generic arrival text is used when it is not.
        if (isNotCheckinEligible) {
            text = context.getString(R.string.wp_geofence_wrong_provider_error);
        } else if (arrivedAppointment.getDisplayTime() != null) {
            text = context.getString(R.string.wp_appointment_arrival_location_correct_time_notification,
                    DateUtil.formatDate(context, arrivedAppointment.getDisplayTime(), DateUtil.DateFormatType.TIME));
        } else {
            text = context.getString(R.string.wp_appointment_arrival_location_no_time_notification);
        }

        Intent intent = NotificationIntents.createArrivalIntent(context, csn, "");
        intent.putExtra("epic.mychart.android.library.device.notificationactivity#arrivedappt", arrivedAppointment.getEncryptedString());
        // The notification uses a fixed id and is grouped by csn. FLAG_UPDATE_CURRENT makes a
        // matching existing PendingIntent take the new extras.
        NotificationUtil.showNotificationWithGroup(context, 199, NotificationUtil.ensureGeneralChannel(context), csn, intent, PendingIntent.FLAG_UPDATE_CURRENT, title, text);

        // Posting the notification clears the in-flight check-in flag.
        setCheckInInFlight(false);
        if (!arrivedAppointment.isFromSnooze()) { // only track "first time"
            AppointmentArrivalEventTracker.shared.trackEvent(
                    context,
                    AppointmentArrivalEventTracker.ArrivalEventType.VISIT_NOTIFIED,
                    arrivedAppointment);
        }
    }

    /**
     * Snooze is cancelled first and the check restarts afterwards, so the blacklisted entry is
     * skipped when the next appointment is picked. pickNextAppointment compares entries with
     * Appointment.getUniqueId.
     */
    public static void addToBlacklist(Context context, String csn) {
        AppointmentArrivalMonitoringManager.cancelSnooze(context);
        Set<String> set = Preferences.getStringSet("wp_arrival_blacklist");
        set.add(csn);
        Preferences.putStringSet("wp_arrival_blacklist", set);
        restartMonitoring(context);
    }

    /**
     * Within each index, blacklisted appointments are skipped and only the first eligible one
     * counts, because each list is chronological. Across indexes the earliest start date wins, and
     * ties keep the first one seen. For example, with 9:00 at index 0 and 8:30 at index 1, index 1
     * is chosen. When nothing qualifies, null and -1 reach startArrivalFlow, which ends the round
     * with null.
     */
    private static void pickNextAppointment(Context context, Map<Integer, ArrayList<Appointment>> futureAppointments) {
        Appointment targetAppt = null;
        int targetIndex = -1;
        Set<String> blacklist = Preferences.getStringSet("wp_arrival_blacklist");
        Set<String> filteredBlacklist = new HashSet<>();

        // The future appointments are already sorted in chronological order, so the "first" appointment
        // with the eligible status is also the next upcoming appointment.
        for (Integer orgIndex : futureAppointments.keySet()) {
            boolean foundEligible = false;
            for (Appointment appt : futureAppointments.get(orgIndex)) {
                // The blacklist test comes before the eligibility test, so blacklisted
                // appointments are kept in the pruned set even after an eligible one has been
                // found.
                if (blacklist.contains(appt.getUniqueId())) {
                    filteredBlacklist.add(appt.getUniqueId());
                } else if (!foundEligible && LocationUtil.isEligibleForArrival(appt)) {
                    if (targetAppt == null || appt.getStartDate().before(targetAppt.getStartDate())) {
                        targetAppt = appt;
                        targetIndex = orgIndex;
                    }
                    foundEligible = true;
                }
            }
        }

        // Only blacklisted ids still present among the fetched appointments are written back, so
        // ids that no longer appear drop out of the stored set.
        Preferences.putStringSet("wp_arrival_blacklist", filteredBlacklist);

        startArrivalFlow(context, targetAppt, targetIndex);
    }

    public static void setCheckInListener(CheckInListener listener) {
        checkInListener = listener;
    }

    public static void setArrivalHandler(ArrivalHandler handler) {
        arrivalHandler = handler;
    }

    /**
     * Empty body, so the default callback discards the result.
     */
    private static void onAppointmentUpdated(IWPAppointment appointment) {
    }

    public static void setMonitoredAppointment(MonitoredForArrivalAppointment appt) {
        monitoredAppointment = appt;
    }

    public static void setCheckInInFlight(boolean isInflight) {
        checkInInFlight.set(isInflight);
    }

    /**
     * Returns true only when this call changed the flag from false to true. Any later caller gets
     * false until the flag is released.
     */
    public static boolean tryStartWorkflow() {
        return workflowStarted.compareAndSet(false, true);
    }
}
