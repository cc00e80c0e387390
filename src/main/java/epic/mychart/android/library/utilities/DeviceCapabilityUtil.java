package epic.mychart.android.library.utilities;

import android.os.Build;

/**
 * What this device's Android version supports.
 */
public final class DeviceCapabilityUtil {
    private DeviceCapabilityUtil() {
    }

    /**
     * @return true when notifications can be posted to channels (Android 8)
     */
    public static boolean isNotificationSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * @return true when the system biometric prompt exists (Android 9)
     */
    public static boolean isBiometricSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * @return true when an organization's notification preferences can be kept on this device: they are
     * notification settings, so where notifications are supported
     */
    public static boolean isOrgPreferencesSupported() {
        return isNotificationSupported();
    }
}
