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
    /**
     * Only these five values are kept, so only they travel between screens.
     */
    private final String csn;
    private final boolean isCsnEncrypted;
    private final boolean isBluetoothBeacons;
    private final boolean isUserInitiatingSelfArrival;
    private final boolean isAutoCheckIn;

    /**
     * @param appointmentTime when the appointment starts; the check-in screen needs only the CSN
     * @param patient         the patient the appointment is for; the check-in screen acts for the patient of its own
     *                        PatientContext
     * @param appointment     the monitored appointment, null when the check-in was not started by monitoring
     */
    public CheckInData(String csn, boolean isCsnEncrypted, @Nullable Date appointmentTime, @Nullable PatientData patient,
                       boolean isBluetoothBeacons, boolean isUserInitiatingSelfArrival, boolean isAutoCheckIn,
                       @Nullable MonitoredForArrivalAppointment appointment) {
        // appointmentTime, patient and appointment are not stored, so they never survive
        // parceling.
        this.csn = csn;
        this.isCsnEncrypted = isCsnEncrypted;
        this.isBluetoothBeacons = isBluetoothBeacons;
        this.isUserInitiatingSelfArrival = isUserInitiatingSelfArrival;
        this.isAutoCheckIn = isAutoCheckIn;
    }

    public String getCsn() {
        return csn;
    }

    public boolean isCsnEncrypted() {
        return isCsnEncrypted;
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

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The write order here must match the read order in createFromParcel exactly.
        dest.writeString(csn);
        // Booleans go as 1 or 0; anything read back other than 1 is false.
        dest.writeInt(isCsnEncrypted ? 1 : 0);
        dest.writeInt(isBluetoothBeacons ? 1 : 0);
        dest.writeInt(isUserInitiatingSelfArrival ? 1 : 0);
        dest.writeInt(isAutoCheckIn ? 1 : 0);
    }

    /**
     * Android finds this field by name to rebuild the object from a Parcel.
     */
    public static final Creator<CheckInData> CREATOR = new Creator<CheckInData>() {
        @Override
        public CheckInData createFromParcel(Parcel source) {
            // A csn written as null reads back as null.
            String csn = source.readString();
            boolean isCsnEncrypted = source.readInt() == 1;
            boolean isBluetoothBeacons = source.readInt() == 1;
            boolean isUserInitiatingSelfArrival = source.readInt() == 1;
            boolean isAutoCheckIn = source.readInt() == 1;
            // The unparceled fields come back as null, matching what the constructor drops.
            return new CheckInData(csn, isCsnEncrypted, null, null, isBluetoothBeacons, isUserInitiatingSelfArrival, isAutoCheckIn, null);
        }

        @Override
        public CheckInData[] newArray(int size) {
            return new CheckInData[size];
        }
    };
}
