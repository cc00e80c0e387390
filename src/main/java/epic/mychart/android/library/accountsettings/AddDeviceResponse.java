package epic.mychart.android.library.accountsettings;

import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to adding this device for device-token (passcode) sign-in.
 */
public class AddDeviceResponse {
    /**
     * Gson reads a status name not listed here as null, so null is neither success nor failure.
     */
    public enum Status {
        ADD_DEVICE_SUCCEEDED,
        ADD_DEVICE_FAILED
    }

    /**
     * Gson fills these fields by the capitalized JSON keys; a field can be renamed only while its
     * SerializedName keeps the server's key.
     */
    @SerializedName("Status")
    private Status status;
    @SerializedName("DeviceId")
    private String deviceId;
    @SerializedName("DeviceToken")
    private String deviceToken;

    public Status getStatus() {
        return status;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /** @return the token this device signs in with (device-token login) */
    public String getDeviceToken() {
        return deviceToken;
    }
}
