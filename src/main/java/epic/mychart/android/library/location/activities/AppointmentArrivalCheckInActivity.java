/*
 * Runs one check-in per screen and keeps the shared check-in state in AppointmentLocationManager
 * in step with the screen's life. onCreate either hands a notification's arrival on and closes, or
 * sends the check-in to AppointmentService. The response or error goes through finishCheckIn,
 * which clears the in-flight flag and tells the CheckInListener the outcome. isFinished decides
 * whether onDestroy must still clear that flag and report a cancelled workflow, so each path that
 * ends on its own sets it first.
 */
package epic.mychart.android.library.location.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.IntentCompat;

import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.enums.WPAPIAppointmentArrivalStatus;
import epic.mychart.android.library.api.enums.WPAPIAppointmentSelfArrivalMechanism;
import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customobjects.CustomObjectError;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.PersonProvider;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.location.models.CheckInData;
import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;
import epic.mychart.android.library.prelogin.WebServer;

/**
 * The app's own check-in screen, for servers without the self-arrival page: it checks the patient in with the
 * server and shows how it went. It is also where a tap on an arrival notification lands: signed in to the
 * appointment's organization, the check-in opens at once; else the app starts and, once signed in, monitoring
 * routes the arrival it was handed.
 */
public class AppointmentArrivalCheckInActivity extends AppCompatActivity {
    /** The arrived appointment (MonitoredForArrivalAppointment.getEncryptedString()) of an arrival notification */
    public static final String EXTRA_ARRIVED_APPOINTMENT = "epic.mychart.android.library.device.notificationactivity#arrivedappt";
    /**
     * Read only on the notification path, to check that the app is signed in to the appointment's
     * organization.
     */
    public static final String EXTRA_ORG_ID = "AppointmentArrivalCheckInActivity#orgId";
    /**
     * Handed on to createCheckInIntentWithTickler when a notification's check-in opens at once.
     */
    public static final String EXTRA_TICKLER_ID = "AppointmentArrivalCheckInActivity#ticklerId";
    private static final String EXTRA_PATIENT_CONTEXT = "AppointmentArrivalCheckInActivity#patientContext";
    private static final String EXTRA_CHECK_IN_DATA = "AppointmentArrivalCheckInActivity#checkInData";

    private TextView statusView;
    /**
     * True once the screen ended its own way (handed on, closed early, or got an answer); false
     * means onDestroy reports a cancel.
     */
    private boolean isFinished;

    /**
     * Of the check-in, only what CheckInData parcels survives: the CSN and its flags, not the
     * time, patient or monitored appointment.
     */
    public static Intent makeIntent(Context context, PatientContext patientContext, CheckInData checkInData) {
        return new Intent(context, AppointmentArrivalCheckInActivity.class)
                .putExtra(EXTRA_PATIENT_CONTEXT, patientContext)
                .putExtra(EXTRA_CHECK_IN_DATA, checkInData);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String arrived = getIntent().getStringExtra(EXTRA_ARRIVED_APPOINTMENT);
        if (arrived != null) {
            openArrival(new MonitoredForArrivalAppointment(arrived));
            // Set before finish so onDestroy does not clear the in-flight flag or report a cancel
            // for a check-in this screen never started.
            isFinished = true;
            finish();
            return;
        }
        CheckInData checkInData = IntentCompat.getParcelableExtra(getIntent(), EXTRA_CHECK_IN_DATA, CheckInData.class);
        setTitle(R.string.wp_appointment_arrival_setting_title);
        statusView = new TextView(this);
        setContentView(statusView);
        // A missing CheckInData closes the screen here as well, with isFinished set for the same
        // reason.
        if (checkInData == null || AppointmentLocationManager.tryBeginCheckIn()) {
            // Another check-in is running; it reports to the listener.
            isFinished = true;
            finish();
            return;
        }
        statusView.setText(R.string.wp_appointment_arrival_checking_in);
        // Beacons win over a user-initiated arrival, and geolocation is the fallback: with both
        // flags true the server gets BLUETOOTH_BEACON, with neither GEOLOCATION.
        int mechanism = checkInData.isBluetoothBeacons() ? AppointmentLocationManager.SelfArrivalMechanism.BLUETOOTH_BEACON.getValue()
                : checkInData.isUserInitiatingSelfArrival() ? AppointmentLocationManager.SelfArrivalMechanism.USER_INITIATED_SELF_ARRIVAL.getValue()
                : AppointmentLocationManager.SelfArrivalMechanism.GEOLOCATION.getValue();
        AppointmentService.checkIn(checkInData.getCsn(), checkInData.isCsnEncrypted(), mechanism, checkInData.isAutoCheckIn(),
                new AppointmentService.ResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        // The body is matched as text: only one containing exactly
                        // <Status>Arrived</Status> counts as arrived; null or any other body,
                        // differently spaced markup included, gives FAILED.
                        finishCheckIn(response != null && response.contains("<Status>Arrived</Status>")
                                ? WPAPIAppointmentArrivalStatus.ARRIVED : WPAPIAppointmentArrivalStatus.FAILED);
                    }

                    @Override
                    public void onError(CustomObjectError error) {
                        finishCheckIn(WPAPIAppointmentArrivalStatus.FAILED);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Still false means the patient left before the server answered, so the flag is cleared
        // here and the listener hears a cancelled workflow instead of a finished one.
        if (!isFinished) {
            AppointmentLocationManager.setCheckInInFlight(false);
            AppointmentLocationManager.CheckInListener listener = AppointmentLocationManager.getCheckInListener();
            if (listener != null) {
                listener.didCancelCheckInWorkflow();
            }
        }
        super.onDestroy();
    }

    private void finishCheckIn(WPAPIAppointmentArrivalStatus status) {
        // Set first so the onDestroy that follows does not also report a cancel.
        isFinished = true;
        AppointmentLocationManager.setCheckInInFlight(false);
        statusView.setText(status == WPAPIAppointmentArrivalStatus.ARRIVED
                ? R.string.wp_appointment_arrival_checked_in : R.string.wp_appointment_arrival_check_in_failed);
        AppointmentLocationManager.CheckInListener listener = AppointmentLocationManager.getCheckInListener();
        if (listener != null) {
            listener.didFinishCheckInWorkflow(status);
        }
    }

    private void openArrival(MonitoredForArrivalAppointment appointment) {
        String orgId = getIntent().getStringExtra(EXTRA_ORG_ID);
        // Both checks must pass for the check-in to open at once; otherwise the arrival is stored
        // and the app is started.
        if (PersonProvider.getAuthenticationStatus() == WPAPIAuthenticationStatus.FULLY_AUTHENTICATED && WebServer.isCurrentOrganization(orgId)) {
            WPAPIAppointmentSelfArrivalMechanism mechanism = appointment.getSelfArrivalMechanism();
            boolean isBluetoothBeacon = mechanism == WPAPIAppointmentSelfArrivalMechanism.BLUETOOTH_BEACONS;
            // The user-initiated flag is true only when the mechanism is neither geolocation nor
            // beacons; a USER_INITIATED appointment, for example, passes false for beacons and
            // true for user-initiated.
            Intent checkIn = AppointmentLocationManager.createCheckInIntentWithTickler(this, appointment.getCsn(), appointment.getDisplayTime(),
                    appointment.getPatient(), isBluetoothBeacon, mechanism != WPAPIAppointmentSelfArrivalMechanism.GEOLOCATION && !isBluetoothBeacon,
                    getIntent().getStringExtra(EXTRA_TICKLER_ID));
            if (checkIn != null) {
                startActivity(checkIn);
            }
        } else {
            AppointmentLocationManager.setMonitoredAppointment(appointment);
            Intent launch = MyChartManager.getLaunchIntent(this);
            // With no launch intent the arrival stays stored and nothing opens; the screen still
            // closes.
            if (launch != null) {
                startActivity(launch);
            }
        }
    }
}
