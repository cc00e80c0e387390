package epic.mychart.android.library.utilities;

import android.Manifest;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.util.ComponentAPIUtilKt;
import com.brivitra.patientengagement.core.session.IPEPerson;

import java.util.Date;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;

/**
 * The appointment arrival feature's settings, the device's readiness for it, and which appointments it watches.
 */
public final class LocationUtil {
    /**
     * Both keys are stored as they are, without the user prefix, so the switch and the onboarding
     * flag are shared by every account on the device.
     */
    private static final String KEY_ARRIVAL_ENABLED = "wp_arrival_enabled";
    private static final String KEY_ONBOARDING_SHOWN = "wp_arrival_onboarding_shown";
    /** The security point of a person whose appointments may be checked in on arrival */
    private static final String ARRIVAL_SECURITY_POINT = "APPOINTMENTARRIVAL";

    private LocationUtil() {
    }

    /** @return true when the feature's setting is on, its onboarding was shown and the location permissions granted */
    public static boolean isArrivalFeatureEnabled(Context context) {
        // The stored flags come first and && stops at the first false, so the permissions are only
        // checked once the feature has been set up.
        return hasShownOnboarding() && isFeatureSettingEnabled()
                && com.brivitra.patientengagement.core.utilities.LocationUtil.hasLocationPermission(context)
                && hasPreciseLocationPermission(context) && hasBackgroundLocationPermission(context);
    }

    public static boolean isFeatureSettingEnabled() {
        return Preferences.getBoolean(KEY_ARRIVAL_ENABLED, false);
    }

    public static void setAppointmentArrivalEnabled(boolean enabled) {
        Preferences.putBoolean(KEY_ARRIVAL_ENABLED, enabled);
    }

    public static boolean hasShownOnboarding() {
        return Preferences.getBoolean(KEY_ONBOARDING_SHOWN, false);
    }

    /** Notes that the feature's onboarding has been shown. */
    public static void onOnboardingStart() {
        Preferences.putBoolean(KEY_ONBOARDING_SHOWN, true);
    }

    public static boolean hasPreciseLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** @return true when the app may read the location while not in use (geofences need it) */
    public static boolean hasBackgroundLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** @return true when the OS has what the feature needs: background location permission (Android 10) */
    public static boolean isDeviceVersionSupported(Context context) {
        // Android 10 (Q, API 29) is the first version with ACCESS_BACKGROUND_LOCATION.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /** @return true when the device is protected by a screen lock, since arrival notifications name appointments */
    public static boolean hasDeviceSecurity() {
        IApplicationComponentAPI application = ComponentAPIUtilKt.getApplicationComponentAPI();
        // Without an application component there is no context to ask, and the device then counts
        // as not secured.
        KeyguardManager keyguard = application == null ? null : ContextCompat.getSystemService(application.getAppContext(), KeyguardManager.class);
        return keyguard != null && keyguard.isDeviceSecure();
    }

    public static boolean canScheduleExactAlarms(Context context) {
        AlarmManager alarmManager = ContextCompat.getSystemService(context, AlarmManager.class);
        // Before Android 12 (S) exact alarms need no grant. The version test comes first, so
        // canScheduleExactAlarms, which exists only from S, is never called on older versions.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || (alarmManager != null && alarmManager.canScheduleExactAlarms());
    }

    /** @return true when the person's appointments may be watched for arrival */
    public static boolean supportsArrivalMonitoring(@Nullable IPEPerson person) {
        // A null person is never monitored.
        return person != null && person.hasSecurityPoint(ARRIVAL_SECURITY_POINT);
    }

    /** @return true when the appointment takes arrivals, the patient hasn't arrived yet and its window hasn't passed */
    public static boolean isEligibleForArrival(Appointment appointment) {
        // An appointment with no window end is never eligible, and the end must be strictly later
        // than now.
        return appointment.isArrivalEnabled() && !appointment.isArrived()
                && appointment.getArrivalWindowEnd() != null && appointment.getArrivalWindowEnd().after(new Date());
    }

    /** @return true when now is within the appointment's check-in window */
    public static boolean isWithinArrivalWindow(MonitoredForArrivalAppointment appointment) {
        // Both bounds are compared with one reading of now. They are inclusive: exactly at the
        // start or the end counts as within, and a missing bound means outside.
        Date now = new Date();
        return appointment.getArrivalWindowStart() != null && appointment.getArrivalWindowEnd() != null
                && !now.before(appointment.getArrivalWindowStart()) && !now.after(appointment.getArrivalWindowEnd());
    }
}
