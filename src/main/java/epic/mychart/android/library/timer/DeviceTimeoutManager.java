package epic.mychart.android.library.timer;

/**
 * How long the session may stay idle, as the organization's server sets it at login.
 */
public final class DeviceTimeoutManager {
    /**
     * This is 0 until login sets it, and SessionTimer.start does nothing at 0.
     */
    private static int deviceTimeoutMinutes;

    private DeviceTimeoutManager() {
    }

    /** @param minutes minutes without use after which the session ends; 0 or less: it does not end */
    public static void setDeviceTimeout(int minutes) {
        deviceTimeoutMinutes = minutes;
    }

    /**
     * This is package-private; SessionTimer reads it when starting.
     */
    static int getDeviceTimeoutMinutes() {
        return deviceTimeoutMinutes;
    }
}
