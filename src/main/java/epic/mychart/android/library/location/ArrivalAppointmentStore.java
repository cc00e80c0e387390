package epic.mychart.android.library.location;

import android.content.Context;

import java.util.Set;

import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;
import epic.mychart.android.library.utilities.Preferences;

/**
 * Remembers the appointments whose arrival was detected, so monitoring does not watch them again.
 */
public final class ArrivalAppointmentStore {
    private static final String KEY_ARRIVED = "wp_arrival_recorded";
    private static final ArrivalAppointmentStore instance = new ArrivalAppointmentStore();

    private ArrivalAppointmentStore() {
    }

    public static ArrivalAppointmentStore getInstance() {
        return instance;
    }

    /**
     * CSNs are added and never removed, so the set grows with every recorded arrival.
     */
    public void recordArrival(Context context, MonitoredForArrivalAppointment appointment) {
        Set<String> arrived = Preferences.getStringSet(KEY_ARRIVED);
        arrived.add(appointment.getCsn());
        Preferences.putStringSet(KEY_ARRIVED, arrived);
    }

    /** @return true when an arrival was recorded for the appointment */
    public boolean hasArrived(MonitoredForArrivalAppointment appointment) {
        // Matched by CSN alone; the organization is not part of the key.
        return Preferences.getStringSet(KEY_ARRIVED).contains(appointment.getCsn());
    }
}
