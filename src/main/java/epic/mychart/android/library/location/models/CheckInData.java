package epic.mychart.android.library.location.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Date;

import epic.mychart.android.library.general.PatientData;

/**
 * What a check-in screen needs to check the patient in for an appointment: its CSN, and how the arrival came about.
 */
public class CheckInData implements Parcelable {
    private final String csn;
    private final boolean isCsnEncrypted;
    @Nullable
    private final Date appointmentTime;
    private final boolean isBluetoothBeacons;
    private final boolean isUserInitiatingSelfArrival;
    private final boolean isAutoCheckIn;
    @Nullable
    private final MonitoredForArrivalAppointment appointment;

    /**
     * @param patient the patient the appointment is for; the check-in screen acts for the patient of its own
     *                PatientContext
     */
    public CheckInData(String csn, boolean isCsnEncrypted, @Nullable Date appointmentTime, @Nullable PatientData patient,
                       boolean isBluetoothBeacons, boolean isUserInitiatingSelfArrival, boolean isAutoCheckIn,
                       @Nullable MonitoredForArrivalAppointment appointment) {
        this.csn = csn;
        this.isCsnEncrypted = isCsnEncrypted;
        this.appointmentTime = appointmentTime;
        this.isBluetoothBeacons = isBluetoothBeacons;
        this.isUserInitiatingSelfArrival = isUserInitiatingSelfArrival;
        this.isAutoCheckIn = isAutoCheckIn;
        this.appointment = appointment;
    }

    public String getCsn() {
        return csn;
    }

    public boolean isCsnEncrypted() {
        return isCsnEncrypted;
    }

    @Nullable
    public Date getAppointmentTime() {
        return appointmentTime;
    }

    public boolean isBluetoothBeacons() {
        return isBluetoothBeacons;
    }

    public boolean isUserInitiatingSelfArrival() {
        return isUserInitiatingSelfArrival;
    }

    /** @return true when the check-in starts by itself, without the patient asking for it */
    public boolean isAutoCheckIn() {
        return isAutoCheckIn;
    }

    /** @return the monitored appointment the check-in is for, null when it was not started by monitoring */
    @Nullable
    public MonitoredForArrivalAppointment getAppointment() {
        return appointment;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(csn);
        dest.writeInt(isCsnEncrypted ? 1 : 0);
        dest.writeLong(appointmentTime == null ? 0 : appointmentTime.getTime());
        dest.writeInt(isBluetoothBeacons ? 1 : 0);
        dest.writeInt(isUserInitiatingSelfArrival ? 1 : 0);
        dest.writeInt(isAutoCheckIn ? 1 : 0);
        dest.writeString(appointment == null ? null : appointment.getEncryptedString());
    }

    public static final Creator<CheckInData> CREATOR = new Creator<CheckInData>() {
        @Override
        public CheckInData createFromParcel(Parcel source) {
            String csn = source.readString();
            boolean isCsnEncrypted = source.readInt() == 1;
            long time = source.readLong();
            boolean isBluetoothBeacons = source.readInt() == 1;
            boolean isUserInitiatingSelfArrival = source.readInt() == 1;
            boolean isAutoCheckIn = source.readInt() == 1;
            String appointment = source.readString();
            return new CheckInData(csn, isCsnEncrypted, time == 0 ? null : new Date(time), null, isBluetoothBeacons,
                    isUserInitiatingSelfArrival, isAutoCheckIn, appointment == null ? null : new MonitoredForArrivalAppointment(appointment));
        }

        @Override
        public CheckInData[] newArray(int size) {
            return new CheckInData[size];
        }
    };
}
