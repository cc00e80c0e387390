package epic.mychart.android.library.location;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import epic.mychart.android.library.utilities.LocationUtil;

/**
 * Ends the appointment arrival onboarding with the patient's answer.
 */
public final class LocationDialogs {
    private LocationDialogs() {
    }

    /**
     * Turns the feature's setting on or off as the patient chose. The monitoring round that opened the onboarding
     * ends here; when the feature was turned on, a new round starts from the activity.
     */
    public static void handleOnboardingResult(@Nullable AppCompatActivity activity, boolean isEnabled) {
        // The setting is saved even with no activity; only ending and restarting the monitoring
        // round is skipped then.
        LocationUtil.setAppointmentArrivalEnabled(isEnabled);
        if (activity == null) {
            return;
        }
        AppointmentLocationManager.notifyAppointmentUpdated(activity, null);
        if (isEnabled) {
            AppointmentLocationManager.restartMonitoring(activity);
        }
    }
}
