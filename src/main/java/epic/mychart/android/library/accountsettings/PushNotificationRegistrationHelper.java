/*
 * Static helpers for a signed-in patient's notification preferences and device registrations, plus
 * boolean feature gates. Each network method builds an XML body with XmlRequestWriter and sends it
 * through a CustomAsyncTask in the 2015 or 2016 service namespace. The reply becomes calls on one
 * of the small callback interfaces declared at the bottom, and results arrive only through them.
 * Push registration passes isPushNotificationsEnabled, stores a sender ID in AppPreferences,
 * checks Google Play services and then queues RegistrationIntentService. The gates combine
 * PersonProvider services and security points with AppPreferences flags, branding resources and
 * device capability checks.
 */
package epic.mychart.android.library.accountsettings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2016;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2017;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2022;
import com.brivitra.patientengagement.authentication.login.models.MyChartPerson;
import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.CustomObjectError;
import epic.mychart.android.library.customobjects.CustomObjectList;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.PersonProvider;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.pushnotifications.RegistrationIntentService;
import epic.mychart.android.library.utilities.AsyncTaskListener;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DeviceCapabilityUtil;
import epic.mychart.android.library.utilities.LocationUtil;
import epic.mychart.android.library.utilities.NotificationUtil;
import epic.mychart.android.library.utilities.SenderIdOverrideUtil;
import epic.mychart.android.library.utilities.StringMatchUtils;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.XmlParserUtil;
import epic.mychart.android.library.utilities.XmlRequestWriter;

import java.io.IOException;

public final class PushNotificationRegistrationHelper {
    /**
     * Private and empty: every member is static, so the class is never instantiated.
     */
    private PushNotificationRegistrationHelper() {
    }

    /**
     * Reads the patient's preferences from preferences/getPatientPreferences. It parses the
     * reply's GetPrefsResponse root into GetPatientPreferencesResponse and hands that to
     * onPreferencesLoaded. The task is returned after its request has been sent.
     */
    public static AsyncTask getPatientPreferences(final PatientPreferencesCallback callback) {
        CustomAsyncTask task = new CustomAsyncTask(new AsyncTaskListener<String>() {
            @Override
            public void onError(CustomObjectError error) {
                callback.onError(error);
            }

            @Override
            public void handleResponse(String response) {
                // With a null callback the reply is dropped without being parsed.
                if (callback != null) {
                    GetPatientPreferencesResponse obj = XmlParserUtil.parseObject(response, "GetPrefsResponse", GetPatientPreferencesResponse.class);
                    callback.onPreferencesLoaded(obj);
                }
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);
        task.sendRequest("preferences/getPatientPreferences", -1);
        return task;
    }

    /**
     * Posts an email and phone review to preferences/savePreferencesReview. A reply whose
     * isSuccess is true goes to onPreferencesSaved with its SMS, SMTP and opt-out flags, and any
     * other reply goes to onPreferencesRejected. When the body cannot be built, it calls onError
     * and returns null.
     */
    public static AsyncTask savePreferencesReview(String email, String phone,
                                                  final NotificationPreferencesCallback callback) {
        CustomAsyncTask task = new CustomAsyncTask(new AsyncTaskListener<String>() {
            @Override
            public void onError(CustomObjectError error) {
                callback.onError(error);
            }

            @Override
            public void handleResponse(String response) {
                if (callback != null) {
                    // PreferencesReviewAlertResponse must match the reply's root element name for
                    // the fields to be read.
                    SaveNotificationPreferencesResponse obj = XmlParserUtil.parseObject(response, "PreferencesReviewAlertResponse",
                            SaveNotificationPreferencesResponse.class);
                    if (obj.isSuccess()) {
                        callback.onPreferencesSaved(obj.isSmsChecked(), obj.isSmtpChecked(), obj.isUserOptedOut());
                    } else {
                        callback.onPreferencesRejected(obj.isChangesRejected());
                    }
                }
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);
        try {
            task.sendRequestWithBody("preferences/savePreferencesReview", buildPreferencesReviewRequest(email, phone), -1);
        } catch (IOException e) {
            if (callback != null) {
                callback.onError(new CustomObjectError(e));
            }
            // A null return means no request was sent, so callers must not assume a task.
            return null;
        }
        return task;
    }

    /**
     * Starts push registration in this order: feature gate, sender ID, Play services, then queued
     * work. The two early returns below exit without calling cb. Only a Play services failure
     * reaches onRegistrationFailed.
     */
    public static void registerForPushNotifications(Context context, boolean showDialog,
                                                    RegistrationCallback cb) {
        if (!isPushNotificationsEnabled()) {
            return;
        }

        String sID;
        // A sender ID override stored for this context wins over the built-in default.
        if (SenderIdOverrideUtil.hasSenderIdOverride(context)) {
            sID = SenderIdOverrideUtil.getSenderIdOverride(context);
        } else {
            sID = "YOUR_SENDER_ID";
        }
        // The built-in default is non-empty, so this check only stops an override that is null or
        // empty.
        if (StringMatchUtils.isNullOrEmpty(sID)) {
            return;
        }

        // The sender ID is stored first, so AppPreferences already holds it by the time the
        // registration work is queued.
        AppPreferences.getInstance().setSenderId(sID);

        if (checkPlayServices(context, showDialog)) {
            // Registration itself runs in RegistrationIntentService. This method only queues it,
            // so success is never reported here.
            Intent intent = new Intent(context, RegistrationIntentService.class);

            RegistrationIntentService.enqueueWork(context, intent);

            // Ensures the general notification channel exists once registration has been queued.
            NotificationUtil.ensureGeneralChannel(context);
        } else {
            if (cb != null) {
                cb.onRegistrationFailed();
            }
        }
    }

    /**
     * Registers this device for the push notifications of the organization {@code orgId}, which must be the
     * current one, as {@link #registerForPushNotifications} does for the signed-in user. The registration runs
     * in RegistrationIntentService, so no task is returned.
     */
    public static AsyncTask registerForPush(String orgId, String personIdentifier, RegistrationCallback cb) {
        // A different organization fails at once, before any registration step.
        if (!WebServer.isCurrentOrganization(orgId)) {
            if (cb != null) {
                cb.onRegistrationFailed();
            }
            return null;
        }
        // Uses the application context with showDialog false, so a Play services problem never
        // shows a dialog here and is reported only through cb.
        registerForPushNotifications(MyChartManager.applicationContext, false, cb);
        return null;
    }

    /**
     * Sends this device's record to auth/device/save. Success is judged from the raw reply text,
     * not from a parsed object. If the body cannot be built, onError is called and nothing is
     * sent. Unlike the preference methods, no task is returned.
     */
    public static void saveDevice(Device d, boolean shouldSuppressCreation, final DeviceSaveCallback callback) {
        CustomAsyncTask task = new CustomAsyncTask(new AsyncTaskListener<String>() {
            @Override
            public void onError(CustomObjectError error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }

            @Override
            public void handleResponse(String response) {
                if (callback != null) {
                    // A null reply counts as empty and therefore as a failure. For example, a
                    // success element whose text is true matches, and one whose text is false does
                    // not.
                    if (StringMatchUtils.emptyIfNull(response).contains(">true</success>")) {
                        callback.onSaveSucceeded();
                    } else {
                        callback.onSaveFailed();
                    }
                }
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);
        try {
            task.sendRequestWithBody("auth/device/save", buildSaveDeviceRequest(d, shouldSuppressCreation), -1);
        } catch (IOException e) {
            if (callback != null) {
                callback.onError(new CustomObjectError(e));
            }
        }
    }

    /**
     * Saves this device's registration again for the organization {@code orgId}, which must be the current one;
     * the callback hears whether the save succeeded.
     */
    public static void updateRegistration(String orgId, boolean shouldSuppressCreation, final RegistrationUpdateCallback callback) {
        if (!WebServer.isCurrentOrganization(orgId)) {
            // callback is used without a null check, so it must be non-null.
            callback.onRegistrationUpdated(false);
            return;
        }
        // Saves the device stored in AppPreferences and folds the three outcomes into one boolean.
        // Only onSaveSucceeded yields true; onError and onSaveFailed both yield false.
        saveDevice(AppPreferences.getDevice(), shouldSuppressCreation, new DeviceSaveCallback() {
            @Override
            public void onError(CustomObjectError error) {
                callback.onRegistrationUpdated(false);
            }

            @Override
            public void onSaveFailed() {
                callback.onRegistrationUpdated(false);
            }

            @Override
            public void onSaveSucceeded() {
                callback.onRegistrationUpdated(true);
            }
        });
    }

    /**
     * Lists the account's devices from auth/device/list with no request body. Each Device element
     * of the reply is parsed into a Device inside the CustomObjectList passed to onDevicesLoaded.
     */
    public static void listDevices(final DeviceListCallback callback) {
        CustomAsyncTask task = new CustomAsyncTask(new AsyncTaskListener<CustomObjectList>() {
            @Override
            public void onError(CustomObjectError error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }

            @Override
            public void handleResponse(CustomObjectList response) {
                if (callback != null) {
                    callback.onDevicesLoaded(response);
                }
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2015_Service);
        task.sendListRequest("auth/device/list", null, Device.class, "Device", -1);
    }

    /**
     * Adds a device through auth/device/add. The body carries the username, password, device
     * fields and SSO username. The raw reply string is passed to onDeviceAdded unparsed.
     */
    public static void addDevice(final String username, final String password, final Device device,
                                 final PushNotificationRegistrationHelper.DeviceAddCallback callback) {
        // getInstance is dereferenced directly, so a signed-in user is required before
        // calling.
        String ssoUsername = PersonProvider.getInstance().getSsoUsernameForCache();
        // If no SSO username is stored, send an empty string to the server
        ssoUsername = StringMatchUtils.isNullOrEmpty(ssoUsername) ? "" : ssoUsername;

        // This normalized copy is the value written into the request body.
        final String fSsoUsername = ssoUsername;

        CustomAsyncTask task = new CustomAsyncTask(new AsyncTaskListener<String>() {
            @Override
            public void onError(CustomObjectError error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }

            @Override
            public void handleResponse(String oldActivationKey) {
                if (callback != null) {
                    callback.onDeviceAdded(oldActivationKey);
                }
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2015_Service);
        try {
            task.sendRequestWithBody("auth/device/add", buildAddDeviceRequest(username, password, device, fSsoUsername), -1);
        } catch (IOException e) {
            if (callback != null) {
                callback.onError(new CustomObjectError(e));
            }
        }
    }

    /**
     * Removes one device by ID and app ID through auth/device/remove. Success uses the same
     * raw-text test as saveDevice, and a failed body build calls onError without sending anything.
     */
    public static void removeDevice(String deviceId, String appId,
                                    final DeviceRemoveCallback callback) {
        CustomAsyncTask task = new CustomAsyncTask(new AsyncTaskListener<String>() {
            @Override
            public void onError(CustomObjectError error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }

            @Override
            public void handleResponse(String response) {
                if (callback != null) {
                    if (StringMatchUtils.emptyIfNull(response).contains(">true</success>")) {
                        callback.onRemoveSucceeded();
                    } else {
                        callback.onRemoveFailed();
                    }
                }
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2015_Service);

        try {
            task.sendRequestWithBody("auth/device/remove", buildRemoveDevicesRequest(deviceId, appId), -1);
        } catch (IOException e) {
            if (callback != null) {
                callback.onError(new CustomObjectError(e));
            }
        }
    }

    /**
     * True when this app may use push notifications on this device, before any sign-in: its branding allows
     * push and the device supports notifications.
     */
    public static boolean arePushPermissionsEnabled() {
        return isPushNotificationsSupportedByBranding() && DeviceCapabilityUtil.isNotificationSupported();
    }

    /**
     * True if either check holds. A device that supports notifications returns true even when the
     * organization lacks the push service. An enabled push service returns true even on a device
     * without notification support.
     */
    public static boolean isPushNotificationAvailable() {
        return isPushNotificationsEnabled() || DeviceCapabilityUtil.isNotificationSupported();
    }

    /**
     * All four must hold: device biometric support, biometrics available now, biometrics enabled
     * for this organization, and a non-empty saved credential for it. webServer must be non-null.
     */
    public static boolean isBiometricLoginAvailable(Context context, WebServer webServer) {
        return DeviceCapabilityUtil.isBiometricSupported()
                && BiometricUtils.isBiometricAvailable(context)
                && AppPreferences.isBiometricEnabledForOrg(webServer.getOrgId())
                && !StringMatchUtils.isNullOrEmpty(AppPreferences.getSavedCredential(webServer.getOrgId()));
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. A user-resolvable error shows the Play
     * services error dialog, with request code 9000, only when context is an Activity and
     * showDialog is true. Every non-success result returns false, whether or not a dialog was
     * shown.
     */
    public static boolean checkPlayServices(Context context, boolean showDialog) {
        int version;
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        version = apiAvailability.isGooglePlayServicesAvailable(context);
        if (version != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(version)) {
                if (context instanceof Activity && showDialog) {
                    apiAvailability.getErrorDialog((Activity) context, version,
                            9000).show();
                }
            }

            return false;
        }
        return true;
    }

    /**
     * Needs device support for org preferences, preferences enabled for this organization, and a
     * non-empty saved credential for it. webserver must be non-null.
     */
    public static boolean isOrgSupportedForPreferences(WebServer webserver) {
        return DeviceCapabilityUtil.isOrgPreferencesSupported()
                && AppPreferences.isPreferencesEnabledForOrg(webserver.getOrgId())
                && !StringMatchUtils.isNullOrEmpty(AppPreferences.getSavedCredential(webserver.getOrgId()));
    }

    /**
     * Needs both the 2022 communication preferences service and the current person's
     * PATIENTPREFERENCES security point.
     */
    public static boolean isCommunicationPreferencesEnabled() {
        boolean serviceAvailable = PersonProvider.isServiceAvailable(EpicServicesAvailable2022.MO_COMMUNICATION_PREFERENCES);
        boolean hasSecurityPoint = PersonProvider.hasSecurityPoint("PATIENTPREFERENCES", PersonProvider.getCurrentPerson());
        return serviceAvailable && hasSecurityPoint;
    }

    /**
     * Needs the 2017 password service and the current person's PASSWORDCHANGE security point.
     */
    public static boolean isPasswordChangeEnabled() {
        return PersonProvider.isServiceAvailable(EpicServicesAvailable2017.PASSWORD_SERVICES) &&
                PersonProvider.hasSecurityPoint("PASSWORDCHANGE", PersonProvider.getCurrentPerson());
    }

    /**
     * This is the gate registerForPushNotifications checks first: the server must offer the 2016
     * push service and the branding must allow push.
     */
    public static boolean isPushNotificationsEnabled() {
        return PersonProvider.isServiceAvailable(EpicServicesAvailable2016.PUSH_NOTIFICATIONS) &&
                isPushNotificationsSupportedByBranding();
    }

    /**
     * Editable preferences and communication preferences exclude each other, so this returns false
     * whenever communication preferences are enabled. Otherwise it needs the edit service, the get
     * service and the PATIENTPREFERENCES security point. For example, edit present but get absent
     * gives false.
     */
    public static boolean isNotificationPreferencesEditable() {
        if (isCommunicationPreferencesEnabled()) {
            return false;
        }
        boolean servicesAvailable = PersonProvider.isServiceAvailable(EpicServicesAvailable2016.PREFERENCES_EDIT)
                && PersonProvider.isServiceAvailable(EpicServicesAvailable2016.GET_PREFERENCES);
        boolean hasSecurityPoint = PersonProvider.hasSecurityPoint("PATIENTPREFERENCES", PersonProvider.getCurrentPerson());
        return servicesAvailable && hasSecurityPoint;
    }

    /**
     * The null check on person comes before person.accountId, so a missing current person returns
     * false instead of throwing. A disabled account, restricted access or deferred access each
     * also gives false.
     */
    public static boolean canAccessPreferences() {
        MyChartPerson person = PersonProvider.getCurrentPerson();
        return DeviceCapabilityUtil.isNotificationSupported()
                && person != null
                && !AppPreferences.isAccountDisabled(person.accountId)
                && !AppPreferences.isAccessRestricted()
                && !AppPreferences.isAccessDeferred();
    }

    /**
     * Branded apps read the Branding_Supports_Push_Notifications boolean resource, which needs
     * MyChartManager.applicationContext to be set.
     */
    public static boolean isPushNotificationsSupportedByBranding() {
        // Non-branded apps always support push notifications
        if (!MyChartManager.isBrandedApp()) {
            return true;
        }

        return MyChartManager.applicationContext.getResources().getBoolean(R.bool.Branding_Supports_Push_Notifications);
    }

    /**
     * Builds the SaveDeviceRequest body in the 2016 namespace that saveDevice also sends in.
     * Elements appear in the order of the writes below.
     */
    private static String buildSaveDeviceRequest(Device d,
                                                 boolean shouldSuppressCreation)
            throws IOException {
        XmlRequestWriter handler = new XmlRequestWriter(CustomAsyncTask.Namespace.MyChart_2016_Service);
        handler.startDocument();
        handler.startTag("SaveDeviceRequest");
        handler.writeElement("ID", d.getId());
        handler.writeElement("AppID", d.getAppId());
        handler.writeElement("PNToken", d.getPushToken());
        handler.writeElement("DeviceName", d.getName());
        // An UNKNOWN push status is sent as OFF's backing int, so PNStatus always holds a defined
        // value.
        if (d.getPnStatus() != Device.PnStatus.UNKNOWN) {
            handler.writeElement("PNStatus", Integer.toString(d.getPnStatus().getBackingInt()));
        } else {
            handler.writeElement("PNStatus", Integer.toString(Device.PnStatus.OFF.getBackingInt()));
        }
        handler.writeElement("IsDevBuild", "false");
        handler.writeElement("OSVersion", d.getOsVersion());
        handler.writeElement("SenderID", d.getSenderId());
        handler.writeElement("SuppressDeviceCreation", Boolean.toString(shouldSuppressCreation));
        // The arrival feature status is read from AppointmentLocationManager when the body is
        // built, not taken from the Device.
        handler.writeElement("ArrivalFeatureStatus", Integer.toString(AppointmentLocationManager.getArrivalFeatureStatus(MyChartManager.applicationContext).getValue()));
        handler.writeElement("DetailedPNStatus", Integer.toString(d.getDetailedPnStatus().getBackingInt()));
        // PublicKey is left out when it is null or empty rather than sent blank.
        if (!StringMatchUtils.isNullOrEmpty(d.getPublicKey())) {
            handler.writeElement("PublicKey", d.getPublicKey());
        }

        handler.endTag("SaveDeviceRequest");
        handler.endDocument();
        return handler.toString();
    }

    /**
     * Builds the RemoveDevicesRequest body. The device ID appears twice: once as a string element
     * in the array-serialization namespace under DeviceIDs, and once with the app ID under
     * Devices/DeviceToDelete.
     */
    private static String buildRemoveDevicesRequest(String deviceId, String appId)
            throws IOException {
        XmlRequestWriter handler = new XmlRequestWriter(CustomAsyncTask.Namespace.MyChart_2015_Service);
        handler.startDocument();
        handler.startTag("RemoveDevicesRequest");
        handler.startTag("DeviceIDs");

        String data = deviceId;

        handler.writeNamespacedElement("string", data, "http://schemas.microsoft.com/2003/10/Serialization/Arrays", false);

        handler.endTag("DeviceIDs");
        handler.startTag("Devices");
        handler.startTag("DeviceToDelete");
        handler.writeElement("ID", deviceId);
        handler.writeElement("AppID", appId);
        handler.endTag("DeviceToDelete");
        handler.endTag("Devices");
        handler.endTag("RemoveDevicesRequest");
        handler.endDocument();
        return handler.toString();
    }

    /**
     * Builds the AddDeviceRequest body: the credentials, then a nested Device element with name,
     * ID, model and app ID, then the SSO username, which may be an empty string.
     */
    private static String buildAddDeviceRequest(String username, String password,
                                                Device device, String ssoUsername) throws IOException {
        XmlRequestWriter handler = new XmlRequestWriter(CustomAsyncTask.Namespace.MyChart_2015_Service);
        handler.startDocument();
        handler.startTag("AddDeviceRequest");
        handler.writeElement("Username", username);
        handler.writeElement("Password", password);
        handler.startTag("Device");
        handler.writeElement("Name", device.getName());
        handler.writeElement("ID", device.getId());
        handler.writeElement("Model", device.getModel());
        handler.writeElement("AppID", device.getAppId());
        handler.endTag("Device");
        handler.writeElement("SsoUsernameForCache", ssoUsername);
        handler.endTag("AddDeviceRequest");
        handler.endDocument();
        return handler.toString();
    }

    /**
     * Builds the review body. AllSMTPNotifications and AllSMSNotifications are always false, so
     * only email and phone vary between calls.
     */
    private static String buildPreferencesReviewRequest(String email, String phone) throws IOException {
        XmlRequestWriter handler = new XmlRequestWriter(CustomAsyncTask.Namespace.MyChart_2016_Service);
        handler.startDocument();

        handler.startTag("PreferencesReviewAlertRequest");
        handler.writeElement("Email", email);
        handler.writeElement("Phone", phone);
        handler.writeElement("AllSMTPNotifications", Boolean.toString(false));
        handler.writeElement("AllSMSNotifications", Boolean.toString(false));

        handler.endTag("PreferencesReviewAlertRequest");
        handler.endDocument();

        return handler.toString();
    }


    /**
     * Has only a failure method, so success is never reported through it.
     */
    public interface RegistrationCallback {
        void onRegistrationFailed();
    }

    /**
     * Receives true only after a successful device save. An organization mismatch, an error or a
     * failed save each gives false.
     */
    public interface RegistrationUpdateCallback {
        void onRegistrationUpdated(boolean success);
    }

    /**
     * onDeviceAdded receives the reply text unchanged.
     */
    public interface DeviceAddCallback {
        void onError(CustomObjectError error);

        void onDeviceAdded(String oldActivationKey);
    }

    public interface DeviceSaveCallback {
        void onError(CustomObjectError error);

        void onSaveFailed();

        void onSaveSucceeded();
    }

    public interface DeviceListCallback {
        void onError(CustomObjectError error);

        void onDevicesLoaded(CustomObjectList response);
    }

    public interface DeviceRemoveCallback {
        void onError(CustomObjectError error);

        void onRemoveFailed();

        void onRemoveSucceeded();
    }

    public interface PatientPreferencesCallback {
        void onError(CustomObjectError error);

        void onPreferencesLoaded(GetPatientPreferencesResponse response);
    }

    /**
     * onPreferencesRejected gets the reply's changes-rejected flag and is called for any reply
     * whose success flag is false.
     */
    public interface NotificationPreferencesCallback {
        void onError(CustomObjectError error);

        void onPreferencesSaved(boolean isSmsChecked, boolean isSmtpChecked, boolean userOptedOut);

        void onPreferencesRejected(boolean changesRejected);
    }
}
