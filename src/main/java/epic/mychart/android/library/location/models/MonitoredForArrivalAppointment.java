package epic.mychart.android.library.location.models;

import android.location.Location;

import androidx.annotation.Nullable;

import com.google.gson.Gson;

import java.util.Date;

import epic.mychart.android.library.api.enums.WPAPIAppointmentSelfArrivalMechanism;
import epic.mychart.android.library.api.interfaces.IWPAppointment;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.general.PatientData;

/**
 * The appointment arrival monitoring watches for: where and when the patient may check in. It travels between the
 * monitoring, its alarms and geofences, notifications and screens as a string ({@link #getEncryptedString()}).
 */
public class MonitoredForArrivalAppointment implements IWPAppointment {
    /**
     * One Gson for all instances; a Gson instance can be shared across threads.
     */
    private static final Gson gson = new Gson();

    /**
     * Gson serialises these fields by name, so renaming one breaks strings already held by alarms,
     * geofences and notifications.
     */
    private String csn;
    private String organizationId;
    private String patientId;
    /** Times in epoch milliseconds, 0 when the server gave none */
    private long displayTime;
    private long arrivalWindowStart;
    private long arrivalWindowEnd;
    private double latitude;
    private double longitude;
    private float radius;
    private int selfArrivalMechanism;
    private boolean isArrivalAllowed;
    /**
     * Never set from an Appointment, so false there; only a string made elsewhere can carry true.
     */
    private boolean isFromSnooze;

    /**
     * @param orgIndex the position of the appointment's patient in PatientData.getAllPatients(); the patient is
     *                 found again by id ({@link #getPatient()})
     */
    public MonitoredForArrivalAppointment(Appointment appointment, int orgIndex) {
        csn = appointment.getCsn();
        organizationId = appointment.getOrganizationId();
        patientId = appointment.getPatientId();
        // A missing date is stored as 0.
        displayTime = millis(appointment.getStartDate());
        arrivalWindowStart = millis(appointment.getArrivalWindowStart());
        arrivalWindowEnd = millis(appointment.getArrivalWindowEnd());
        latitude = appointment.getLatitude();
        longitude = appointment.getLongitude();
        radius = appointment.getRadius();
        selfArrivalMechanism = appointment.getSelfArrivalMechanism();
        // Allowed only while arrival is enabled and the patient has not yet arrived.
        isArrivalAllowed = appointment.isArrivalEnabled() && !appointment.isArrived();
    }

    /**
     * @param encrypted what {@link #getEncryptedString()} gave
     */
    public MonitoredForArrivalAppointment(String encrypted) {
        // Gson builds a throwaway instance whose fields are copied over; malformed input makes it
        // throw JsonSyntaxException.
        MonitoredForArrivalAppointment copy = gson.fromJson(encrypted, MonitoredForArrivalAppointment.class);
        csn = copy.csn;
        organizationId = copy.organizationId;
        patientId = copy.patientId;
        displayTime = copy.displayTime;
        arrivalWindowStart = copy.arrivalWindowStart;
        arrivalWindowEnd = copy.arrivalWindowEnd;
        latitude = copy.latitude;
        longitude = copy.longitude;
        radius = copy.radius;
        selfArrivalMechanism = copy.selfArrivalMechanism;
        isArrivalAllowed = copy.isArrivalAllowed;
        isFromSnooze = copy.isFromSnooze;
    }

    /**
     * Gson JSON of every non-static field; the String constructor reads it back.
     */
    public String getEncryptedString() {
        return gson.toJson(this);
    }

    public boolean isArrivalAllowed() {
        return isArrivalAllowed;
    }

    /** @return true when the location lies within the appointment's arrival radius */
    public boolean isNearLocation(@Nullable Location location) {
        // No location counts as not near.
        if (location == null) {
            return false;
        }
        float[] distance = new float[1];
        // Distance in metres, compared with the radius in metres; the edge is inclusive, so a
        // radius of 100 and a distance of exactly 100.0 is near.
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), latitude, longitude, distance);
        return distance[0] <= radius;
    }

    public String getCsn() {
        return csn;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public String getPatientId() {
        return patientId;
    }

    /** @return the signed-in user's patient the appointment is for, or null when no such patient is signed in */
    @Nullable
    public PatientData getPatient() {
        // The first patient with a matching identifier wins; a null patientId matches none.
        for (PatientData patient : PatientData.getAllPatients()) {
            if (patient.getIdentifier().equals(patientId)) {
                return patient;
            }
        }
        return null;
    }

    @Nullable
    public Date getDisplayTime() {
        return date(displayTime);
    }

    @Nullable
    public Date getArrivalWindowStart() {
        return date(arrivalWindowStart);
    }

    @Nullable
    public Date getArrivalWindowEnd() {
        return date(arrivalWindowEnd);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    /** The server's codes: 2 Bluetooth beacon, 1 geolocation, any other a way the user starts. */
    public WPAPIAppointmentSelfArrivalMechanism getSelfArrivalMechanism() {
        switch (selfArrivalMechanism) {
            case 1:
                return WPAPIAppointmentSelfArrivalMechanism.GEOLOCATION;
            case 2:
                return WPAPIAppointmentSelfArrivalMechanism.BLUETOOTH_BEACONS;
            default:
                return WPAPIAppointmentSelfArrivalMechanism.USER_INITIATED;
        }
    }

    /** @return true when this is a reminder that a snoozed arrival notification brought back */
    public boolean isFromSnooze() {
        return isFromSnooze;
    }

    private static long millis(@Nullable Date date) {
        return date == null ? 0 : date.getTime();
    }

    @Nullable
    private static Date date(long millis) {
        // 0 means no date, so a Date at exactly the epoch reads back as null.
        return millis == 0 ? null : new Date(millis);
    }
}
