package epic.mychart.android.library.location.models;

import android.content.Context;

import epic.mychart.android.library.appointments.Services.AppointmentService;

/**
 * Reports what arrival monitoring does (a monitoring round started, a visit notified) to the organization's server,
 * which counts them.
 */
public class AppointmentArrivalEventTracker {
    /**
     * One shared instance; it keeps no state of its own.
     */
    public static final AppointmentArrivalEventTracker shared = new AppointmentArrivalEventTracker();

    /** What happened to a monitored visit. */
    public enum ArrivalEventType {
        VISIT_NOTIFIED
    }

    public void trackMonitoringStarted(Context context, String orgId) {
        // A fixed event name with no CSN attached.
        AppointmentService.logArrivalEvent(orgId, "MONITORING_STARTED", null);
    }

    public void trackEvent(Context context, ArrivalEventType type, MonitoredForArrivalAppointment appointment) {
        // The server receives the enum constant's name, so renaming VISIT_NOTIFIED changes what is
        // counted.
        AppointmentService.logArrivalEvent(appointment.getOrganizationId(), type.name(), appointment.getCsn());
    }
}
