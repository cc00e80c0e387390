package epic.mychart.android.library.api.interfaces.listeners;

import android.content.Context;

import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;

/**
 * A host application's handler of arrivals for monitored appointments, used instead of the app's own screen.
 */
public interface IWPMonitoredAppointmentArrivalListener {
    /**
     * When this is set, the host handles the arrival and the app's own screen is not shown.
     */
    void didArriveForMonitoredAppointment(Context context, MonitoredForArrivalAppointment appointment);
}
