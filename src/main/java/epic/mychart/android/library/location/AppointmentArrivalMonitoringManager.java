package epic.mychart.android.library.location;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import epic.mychart.android.library.general.AccessResult;
import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.LocationUtil;
import epic.mychart.android.library.utilities.Preferences;

/**
 * Watches the one appointment arrival monitoring picked, while the app is not running: an alarm at the start of its
 * check-in window adds a geofence around its location, which lasts until the window ends. Entering the geofence routes
 * the arrival (AppointmentLocationManager's arrival handler). The appointment is stored, so a reboot, an app update or
 * a change of the exact-alarm permission can schedule it again ({@link #rescheduleAll}).
 */
public final class AppointmentArrivalMonitoringManager {
    private static final String KEY_APPOINTMENT = "wp_arrival_monitored_appointment";
    private static final String ACTION_WINDOW_START = "epic.mychart.android.library.location.AppointmentArrivalMonitoringManager#ACTION_WINDOW_START";
    private static final String ACTION_GEOFENCE = "epic.mychart.android.library.location.AppointmentArrivalMonitoringManager#ACTION_GEOFENCE";
    private static final String ACTION_SNOOZE = "epic.mychart.android.library.location.AppointmentArrivalMonitoringManager#ACTION_SNOOZE";

    private AppointmentArrivalMonitoringManager() {
    }

    /** @return the appointment being watched, or null */
    @Nullable
    public static MonitoredForArrivalAppointment getCurrentArrivalAppointment(Context context) {
        // Only one appointment is stored at a time, under one key, in its encrypted form.
        String stored = Preferences.getString(KEY_APPOINTMENT);
        return stored == null ? null : new MonitoredForArrivalAppointment(stored);
    }

    /** Watches the appointment from now on, instead of any other; one whose arrival was recorded is left alone. */
    public static void markVisitTracked(Context context, MonitoredForArrivalAppointment appointment) {
        // An appointment whose arrival was recorded is not watched again, and the current watch is
        // left as it was.
        if (ArrivalAppointmentStore.getInstance().hasArrived(appointment)) {
            return;
        }
        // The previous appointment's alarm, geofence and snooze are cleared first, since each
        // PendingIntent here is shared by all appointments.
        stopAllMonitoring(context);
        Preferences.putString(KEY_APPOINTMENT, appointment.getEncryptedString());
        schedule(context, appointment);
    }

    /** Schedules the watched appointment again (the alarms and geofences of before are gone). */
    public static void rescheduleAll(Context context) {
        MonitoredForArrivalAppointment appointment = getCurrentArrivalAppointment(context);
        // Nothing is rescheduled while the feature is off; the stored appointment is kept for when
        // it is turned on.
        if (appointment != null && LocationUtil.isArrivalFeatureEnabled(context)) {
            schedule(context, appointment);
        }
    }

    public static void stopMonitoring(Context context, MonitoredForArrivalAppointment appointment) {
        MonitoredForArrivalAppointment current = getCurrentArrivalAppointment(context);
        // Compared by CSN, so another copy of the watched appointment still stops it; a different
        // appointment leaves monitoring running.
        if (current != null && current.getCsn().equals(appointment.getCsn())) {
            stopAllMonitoring(context);
        }
    }

    /** Stops watching when the watched appointment is at the organization signed in to. */
    public static void stopAllForCurrentOrg(Context context) {
        MonitoredForArrivalAppointment current = getCurrentArrivalAppointment(context);
        if (current != null && WebServer.isCurrentOrganization(current.getOrganizationId())) {
            stopAllMonitoring(context);
        }
    }

    public static void stopAllMonitoring(Context context) {
        // Cancelling matches the PendingIntent by receiver, action and request code, so the stored
        // appointment need not be read.
        LocationServices.getGeofencingClient(context).removeGeofences(pendingIntent(context, ACTION_GEOFENCE));
        alarmManager(context).cancel(pendingIntent(context, ACTION_WINDOW_START));
        cancelSnooze(context);
        Preferences.remove(KEY_APPOINTMENT);
    }

    /** Stops watching: the feature may not run (result is why). */
    public static void disableOnMissingPermission(Context context, AccessResult result) {
        if (result != AccessResult.ACCESS_ALLOWED) {
            stopAllMonitoring(context);
        }
    }

    /** Drops a reminder of a snoozed arrival notification, if one is due. */
    public static void cancelSnooze(Context context) {
        alarmManager(context).cancel(pendingIntent(context, ACTION_SNOOZE));
    }

    /**
     * Before the check-in window an alarm waits for its start; within it a geofence watches the location until the
     * window ends; after it nothing is watched.
     */
    @SuppressLint({"MissingPermission", "ScheduleExactAlarm"})
    private static void schedule(Context context, MonitoredForArrivalAppointment appointment) {
        long now = System.currentTimeMillis();
        // Nothing is scheduled when arrival is not allowed, when either window end is missing, or
        // once the window has closed.
        if (!appointment.isArrivalAllowed() || appointment.getArrivalWindowStart() == null || appointment.getArrivalWindowEnd() == null
                || appointment.getArrivalWindowEnd().getTime() <= now) {
            return;
        }
        long start = appointment.getArrivalWindowStart().getTime();
        if (start > now) {
            // Without exact-alarm permission the window start may fire late; the geofence then
            // starts late but still expires with the window.
            if (LocationUtil.canScheduleExactAlarms(context)) {
                alarmManager(context).setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, start, pendingIntent(context, ACTION_WINDOW_START));
            } else {
                alarmManager(context).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, start, pendingIntent(context, ACTION_WINDOW_START));
            }
            // The alarm's receiver calls schedule again at the window start, which then adds the
            // geofence.
            return;
        }
        // The request id is the CSN, which the receiver matches. Expiry is the time left: a window
        // ending 30 minutes from now gives 1,800,000 ms.
        Geofence geofence = new Geofence.Builder()
                .setRequestId(appointment.getCsn())
                .setCircularRegion(appointment.getLatitude(), appointment.getLongitude(), appointment.getRadius())
                .setExpirationDuration(appointment.getArrivalWindowEnd().getTime() - now)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                .build();
        // With INITIAL_TRIGGER_ENTER, a device already inside at registration fires an enter event
        // at once.
        GeofencingRequest request = new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofence(geofence)
                .build();
        LocationServices.getGeofencingClient(context).addGeofences(request, pendingIntent(context, ACTION_GEOFENCE));
    }

    private static PendingIntent pendingIntent(Context context, String action) {
        Intent intent = new Intent(context, ArrivalMonitoringReceiver.class).setAction(action);
        // Geofencing fills in the event's extras, so its intent stays mutable.
        int mutability = ACTION_GEOFENCE.equals(action) ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE;
        // Request code 0 for every action: the action alone keeps the three PendingIntents apart,
        // and UPDATE_CURRENT reuses each one, so a new schedule replaces the old.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | mutability);
    }

    private static AlarmManager alarmManager(Context context) {
        return ContextCompat.getSystemService(context, AlarmManager.class);
    }

    /**
     * Gets the monitoring's alarms and geofence events: the check-in window opened (the geofence is added), or the
     * device entered the watched appointment's area (the arrival is routed).
     */
    public static class ArrivalMonitoringReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            MonitoredForArrivalAppointment appointment = getCurrentArrivalAppointment(context);
            // Events that arrive after monitoring stopped find no stored appointment and are
            // ignored.
            if (appointment == null) {
                return;
            }
            if (ACTION_WINDOW_START.equals(intent.getAction())) {
                schedule(context, appointment);
            } else if (ACTION_GEOFENCE.equals(intent.getAction())) {
                GeofencingEvent event = GeofencingEvent.fromIntent(intent);
                // Only a clean enter transition counts; errors and other transitions are dropped.
                if (event == null || event.hasError() || event.getGeofenceTransition() != Geofence.GEOFENCE_TRANSITION_ENTER
                        || event.getTriggeringGeofences() == null) {
                    return;
                }
                for (Geofence geofence : event.getTriggeringGeofences()) {
                    // Only the stored appointment's geofence routes an arrival, and at most once
                    // per event.
                    if (geofence.getRequestId().equals(appointment.getCsn())) {
                        AppointmentLocationManager.getArrivalHandler().onArrival(context, appointment);
                        return;
                    }
                }
            }
        }
    }
}
