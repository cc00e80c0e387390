package epic.mychart.android.library.appointments.Models;

import androidx.annotation.Nullable;

import epic.mychart.android.library.sharedmodel.OrganizationInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An upcoming appointment as the server lists it, with what arrival monitoring needs: where it takes place and when
 * the patient may check in for it.
 */
public class Appointment {
    private String csn;
    private String organizationId;
    private String patientId;
    @Nullable
    private Date startDate;
    @Nullable
    private Date arrivalWindowStart;
    @Nullable
    private Date arrivalWindowEnd;
    private boolean isArrivalEnabled;
    private boolean isArrived;
    private double latitude;
    private double longitude;
    private float radius;
    /**
     * This is the server's int code, kept as sent; an unknown code is not rejected.
     */
    private int selfArrivalMechanism;

    /**
     * Takes the value of one element of the server's appointment; dates are ISO 8601 UTC ("2026-12-13T09:30:00Z").
     */
    public void readElement(String name, String text) throws ParseException {
        // Element names must match exactly, case included. Unknown elements are ignored, and an
        // element that never comes leaves its field at the default (null, false or 0).
        switch (name) {
            case "Csn": csn = text; break;
            case "OrganizationId": organizationId = text; break;
            case "PatientId": patientId = text; break;
            // A date that does not fit the pattern throws ParseException to the caller, and the
            // fields read before it stay set.
            case "StartDate": startDate = parseDate(text); break;
            case "ArrivalWindowStart": arrivalWindowStart = parseDate(text); break;
            case "ArrivalWindowEnd": arrivalWindowEnd = parseDate(text); break;
            // Boolean.parseBoolean never throws; anything other than "true" in any case reads as
            // false.
            case "IsArrivalEnabled": isArrivalEnabled = Boolean.parseBoolean(text); break;
            case "IsArrived": isArrived = Boolean.parseBoolean(text); break;
            // Bad numbers throw NumberFormatException, not ParseException.
            case "Latitude": latitude = Double.parseDouble(text); break;
            case "Longitude": longitude = Double.parseDouble(text); break;
            case "Radius": radius = Float.parseFloat(text); break;
            case "SelfArrivalMechanism": selfArrivalMechanism = Integer.parseInt(text); break;
            default: break;
        }
    }

    private static Date parseDate(String text) throws ParseException {
        // A new format is made on each call because SimpleDateFormat is not thread-safe.
        // "2026-12-13T09:30:00Z" parses to 09:30 UTC, while fractional seconds or a "+01:00"
        // offset do not fit the pattern.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // The trailing Z is only a literal in the pattern, so the zone must be set here; without
        // this line the time would be read in the device's zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(text);
    }

    /** @return the appointment's contact serial number, which names it uniquely */
    public String getUniqueId() {
        return csn;
    }

    public String getCsn() {
        return csn;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    /** @return the organization the appointment is at */
    public OrganizationInfo getOrganization() {
        // A new object is built from the id on each call, so changes made to it do not reach this
        // appointment.
        OrganizationInfo organization = new OrganizationInfo();
        organization.setOrganizationId(organizationId);
        return organization;
    }

    /** @return the account id of the patient the appointment is for */
    public String getPatientId() {
        return patientId;
    }

    @Nullable
    public Date getStartDate() {
        return startDate;
    }

    @Nullable
    public Date getArrivalWindowStart() {
        return arrivalWindowStart;
    }

    @Nullable
    public Date getArrivalWindowEnd() {
        return arrivalWindowEnd;
    }

    /** @return true when the organization lets the patient check in for this appointment on arrival */
    public boolean isArrivalEnabled() {
        return isArrivalEnabled;
    }

    /** @return true when the patient has already checked in */
    public boolean isArrived() {
        return isArrived;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** @return how near the location (in metres) counts as arrived */
    public float getRadius() {
        return radius;
    }

    /** @return the server's code of how arrival is detected (AppointmentLocationManager.SelfArrivalMechanism) */
    public int getSelfArrivalMechanism() {
        return selfArrivalMechanism;
    }
}
