package epic.mychart.android.library.utilities;

import android.content.Context;

import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.util.ComponentAPIUtilKt;

import epic.mychart.android.library.accountsettings.Device;
import epic.mychart.android.library.accountsettings.PushNotificationRegistrationHelper;
import epic.mychart.android.library.customobjects.CustomObjectError;
import epic.mychart.android.library.customobjects.CustomObjectList;
import epic.mychart.android.library.general.PersonProvider;
import epic.mychart.android.library.prelogin.WebServer;

/**
 * The ways to sign in again without the password (secondary login): a passcode or a biometric, both over this
 * device's token for the organization, and passkeys.
 */
public final class LoginMethodHelper {
    private LoginMethodHelper() {
    }

    /** The app offers passcode sign-in over its device token. */
    public static boolean isPasscodeLoginFeatureAvailable() {
        return true;
    }

    /** The app offers biometric sign-in over its device token (the device's own check comes on top). */
    public static boolean isBiometricLoginFeatureAvailable() {
        return true;
    }

    /** Passkeys are offered when the login component can make and use them. */
    public static boolean isPasskeyLoginFeatureAvailable() {
        // Without an authentication component there are no passkeys.
        IAuthenticationComponentAPI authentication = ComponentAPIUtilKt.getAuthenticationComponentAPI();
        return authentication != null && authentication.isPasskeyLoginAvailable();
    }

    public static boolean isSecondaryLoginFeatureAvailable() {
        // The passcode check always returns true, so this is always true and the later checks are
        // never reached.
        return isPasscodeLoginFeatureAvailable() || isBiometricLoginFeatureAvailable() || isPasskeyLoginFeatureAvailable();
    }

    /**
     * Checks with the server of the signed-in organization {@code orgId} that this device is still registered,
     * and turns its secondary login off when it is not. Other organizations are checked at their next login.
     */
    public static void syncLoginMethodsForOrg(Context context, String orgId) {
        // Nothing changes unless this organization is the current one and a person is loaded.
        if (!WebServer.isCurrentOrganization(orgId) || PersonProvider.getInstance() == null) {
            return;
        }
        // The id is read before the request, and the callback compares against that value.
        String deviceId = AppPreferences.getDevice().getId();
        PushNotificationRegistrationHelper.listDevices(new PushNotificationRegistrationHelper.DeviceListCallback() {
            @Override
            public void onError(CustomObjectError error) {
                // The device's state is unknown; its sign-in methods stay as they are.
            }

            @Override
            public void onDevicesLoaded(CustomObjectList devices) {
                for (Object device : devices) {
                    // A null device id never matches, so a device without one loses its secondary
                    // login once the list loads.
                    if (device instanceof Device && deviceId != null && deviceId.equals(((Device) device).getId())) {
                        return;
                    }
                }
                // Also reached on an empty list: no entry with this device's id means the device
                // is not registered.
                disableSecondaryLogin(context, orgId);
            }
        });
    }

    /**
     * Forgets the passcode, the device token and the biometric token kept for the organization {@code orgId}.
     */
    public static void disableSecondaryLogin(Context context, String orgId) {
        AppPreferences.clearDeviceLogin(orgId);
    }

    public static void disableSecondaryLoginForAllOrgs(Context context) {
        for (String orgId : AppPreferences.getDeviceLoginOrgIds()) {
            disableSecondaryLogin(context, orgId);
        }
    }
}
