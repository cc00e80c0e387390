package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;

import epic.mychart.android.library.accountsettings.Device;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.PersonProvider;

/**
 * What the app keeps about this device across sessions: its id and registration, the organizations and user
 * saved, the secondary-login credentials per organization, and app-wide settings. Kept in the "_sys" shared
 * preferences.
 */
public final class AppPreferences {
    /** The passcode tried was the one saved for the organization */
    public static final int PASSCODE_LOGIN_SUCCEEDED = 1;
    /** The passcode tried was not the one saved */
    public static final int PASSCODE_LOGIN_FAILED = 0;
    /** No passcode is saved for the organization */
    public static final int PASSCODE_LOGIN_NOT_SET = -1;

    private static final String KEY_DEVICE_ID = "DeviceId";
    private static final String KEY_SENDER_ID = "SenderId";
    private static final String KEY_USERNAME = "SavedUsername";
    private static final String KEY_ORG_ID = "LastOrgId";
    private static final String KEY_WEB_SERVERS = "Preference_Webservers";
    private static final String KEY_SECONDARY_LOGIN_PROMPT = "SecondaryLoginPromptShown";
    private static final String KEY_CELLULAR_DATA = "UseCellularData";
    private static final String KEY_WEB_SESSION_TOOL = "WebSessionToolOn";
    private static final String KEY_DEBUG_SERVER_URL = "DebugServerUrl";
    private static final String KEY_ACCESS_RESTRICTED = "AccessRestricted";
    private static final String KEY_ACCESS_DEFERRED = "AccessDeferred";
    /** Whether this device's push notifications carry their details (Device.DetailedPnStatus) */
    public static final String KEY_DETAILED_PN_STATUS = "DetailedPnStatus";
    /** Prefix of the settings resetSavedSettings clears */
    private static final String RESET_PREFIX = "Reset#";

    private AppPreferences() {
    }

    public static Context getContext() {
        return MyChartManager.applicationContext;
    }

    private static SharedPreferences store() {
        return getContext().getSharedPreferences(Preferences.APP_FILE_NAME, Context.MODE_PRIVATE);
    }

    @Nullable
    public static String getString(String key) {
        return store().getString(key, null);
    }

    private static void putString(String key, @Nullable String value) {
        store().edit().putString(key, value).apply();
    }

    /** @return the id this device is registered under, made on first use */
    public static String id() {
        String id = getString(KEY_DEVICE_ID);
        if (id == null) {
            id = UUID.randomUUID().toString();
            putString(KEY_DEVICE_ID, id);
        }
        return id;
    }

    /** Keeps the id the server registered this device under. */
    public static void setDeviceId(String deviceId) {
        putString(KEY_DEVICE_ID, deviceId);
    }

    private static final AppPreferences instance = new AppPreferences();

    public static AppPreferences getInstance() {
        return instance;
    }

    /** Keeps the push sender id this device registers with. */
    public void setSenderId(String senderId) {
        putString(KEY_SENDER_ID, senderId);
    }

    /**
     * @return this device's registration as stored now, with the detailed-notification status last set on it
     */
    public static Device getDevice() {
        Device.PnStatus pnStatus = NotificationManagerCompat.from(getContext()).areNotificationsEnabled() ? Device.PnStatus.ON : Device.PnStatus.OFF;
        return new Device(id(), MyChartManager.getAppId(), Preferences.getString("Device#PushToken"), Build.MODEL, Build.MODEL,
                pnStatus, Build.VERSION.RELEASE, getString(KEY_SENDER_ID), Device.DetailedPnStatus.valueOf(store().getString(KEY_DETAILED_PN_STATUS, "OFF")));
    }

    /** @return the account id of the signed-in user when the username is theirs, else null */
    @Nullable
    public static String getAccountIdForUsername(String username) {
        PersonProvider user = PersonProvider.getInstance();
        return user != null && user.getUsername().equalsIgnoreCase(username) ? user.accountId : null;
    }

    public static String getSavedUsername() {
        return getString(KEY_USERNAME);
    }

    /** @return the username saved last (the login screen's suggestion) */
    public static String getLastUsername() {
        return getSavedUsername();
    }

    public static void setUsername(@Nullable String username) {
        putString(KEY_USERNAME, username);
    }

    public static String getSavedOrgId() {
        return getString(KEY_ORG_ID);
    }

    public static void saveLastOrgId(String orgId) {
        putString(KEY_ORG_ID, orgId);
    }

    /** @return the ids of the organizations saved with saveWebService, in the order saved */
    public static List<String> getSavedWebServices() {
        List<String> orgIds = new ArrayList<>();
        for (String orgId : store().getString(KEY_WEB_SERVERS, "").split("\\^")) {
            if (!orgId.isEmpty()) {
                orgIds.add(orgId);
            }
        }
        return orgIds;
    }

    /** Adds the organization to the saved ones ("^"-separated ids). */
    public static void saveWebService(String orgId) {
        List<String> saved = getSavedWebServices();
        if (!saved.contains(orgId)) {
            saved.add(orgId);
            putString(KEY_WEB_SERVERS, String.join("^", saved));
        }
    }

    /** Forgets everything saved but the device's id. */
    public static void clearSavedData() {
        String deviceId = id();
        store().edit().clear().putString(KEY_DEVICE_ID, deviceId).apply();
    }

    /**
     * @param reset true for a setting resetSavedSettings clears
     */
    @Nullable
    public static String getString(String key, boolean reset) {
        return getString(reset ? RESET_PREFIX + key : key);
    }

    public static void putString(@Nullable String value, String key, boolean reset) {
        putString(reset ? RESET_PREFIX + key : key, value);
    }

    public static void savePreference(String key, String value) {
        putString(value, key, false);
    }

    public static boolean hasSavedPreference(String key) {
        return store().contains(key);
    }

    /** Clears the settings saved with reset. */
    public static void resetSavedSettings() {
        SharedPreferences.Editor editor = store().edit();
        for (String key : store().getAll().keySet()) {
            if (key.startsWith(RESET_PREFIX)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    public static boolean wasSecondaryLoginPromptShown() {
        return store().getBoolean(KEY_SECONDARY_LOGIN_PROMPT, false);
    }

    public static void setSecondaryLoginPromptShown(Boolean shown) {
        store().edit().putBoolean(KEY_SECONDARY_LOGIN_PROMPT, shown).apply();
    }

    /** @return true until the Health Connect onboarding is completed */
    public static boolean shouldShowHealthConnectCard() {
        return !"1".equals(getString("epic.mychart.android.library.healthlinks#ONBOARDING_COMPLETE", false));
    }

    public static boolean isUsingCellularData() {
        return store().getBoolean(KEY_CELLULAR_DATA, false);
    }

    public static boolean isWebSessionToolOn() {
        return store().getBoolean(KEY_WEB_SESSION_TOOL, false);
    }

    public static void setWebSessionToolOn(boolean on) {
        store().edit().putBoolean(KEY_WEB_SESSION_TOOL, on).apply();
    }

    /** Forgets the settings kept for the account (keys "accountId#..."). */
    public static void clearAccountData(String accountId) {
        removeWithPrefix(accountId + "#");
    }

    /** Forgets what was kept for a linked account (keys "linkedId..."). */
    public static void clearLinkedAccountData(String linkedId) {
        if (!StringMatchUtils.isNullOrEmpty(linkedId)) {
            removeWithPrefix(linkedId);
        }
    }

    private static void removeWithPrefix(String prefix) {
        SharedPreferences.Editor editor = store().edit();
        for (String key : store().getAll().keySet()) {
            if (key.startsWith(prefix)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    public static void clearDebugSettings() {
        store().edit().remove(KEY_DEBUG_SERVER_URL).apply();
    }

    @Nullable
    public static String getDebugServerUrl() {
        return getString(KEY_DEBUG_SERVER_URL);
    }

    public static boolean isAccountDisabled(String accountId) {
        return store().getBoolean(accountId + "#Disabled", false);
    }

    public static boolean isAccessRestricted() {
        return store().getBoolean(KEY_ACCESS_RESTRICTED, false);
    }

    public static boolean isAccessDeferred() {
        return store().getBoolean(KEY_ACCESS_DEFERRED, false);
    }

    // region secondary login (per organization)

    /** @return the device-login credential saved for the organization, or null */
    @Nullable
    public static String getSavedCredential(String orgId) {
        return getString("Credential#" + orgId);
    }

    @Nullable
    public static String getDeviceLoginToken(String orgId) {
        return getSavedCredential(orgId);
    }

    @Nullable
    public static String getDeviceTokenLoginUsername(String orgId) {
        return getString("CredentialUser#" + orgId);
    }

    public static boolean isBiometricEnabledForOrg(String orgId) {
        return biometricTokenExists(orgId);
    }

    public static boolean isPreferencesEnabledForOrg(String orgId) {
        return getSavedCredential(orgId) != null;
    }

    public static boolean biometricTokenExists(String orgId) {
        return getString("Biometric#" + orgId) != null;
    }

    /** Lets a biometric check unlock the organization's device-login credential: it is kept encrypted with the biometric key. */
    public static void updateBiometricTokenAndSyncWithPasscodeToken(String orgId) throws KeyStoreException {
        String credential = getSavedCredential(orgId);
        putString("Biometric#" + orgId, credential == null ? null : SecureKeyHelper.encryptWithBiometricKey(credential));
    }

    /**
     * @param cipher the cipher a passed biometric check unlocked; null when the check did not pass
     * @return the organization's device-login credential, or null (also when the cipher cannot decrypt it)
     */
    @Nullable
    public static String getDeviceBiometricLoginToken(String orgId, @Nullable Cipher cipher) {
        String saved = getString("Biometric#" + orgId);
        if (cipher == null || saved == null) {
            return null;
        }
        try {
            return new String(cipher.doFinal(Base64.decode(saved, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** Forgets the organization's secondary login: its credential, user, biometric token and passcode. */
    public static void clearDeviceLogin(String orgId) {
        store().edit().remove("Credential#" + orgId).remove("CredentialUser#" + orgId).remove("Biometric#" + orgId)
                .remove("Passcode#" + orgId).apply();
    }

    /** @return the organizations with a saved credential or passcode */
    public static Collection<String> getDeviceLoginOrgIds() {
        Set<String> orgIds = new HashSet<>();
        for (String key : store().getAll().keySet()) {
            if (key.startsWith("Credential#") || key.startsWith("Passcode#")) {
                orgIds.add(key.substring(key.indexOf('#') + 1));
            }
        }
        return orgIds;
    }

    /** Saves the passcode (hashed) for the current organization and its user. */
    public static void setPasscode(Context context, String passcode) {
        String orgId = CustomStrings.getOrgId();
        putString("Passcode#" + orgId, hash(passcode));
        putString("CredentialUser#" + orgId, getSavedUsername());
    }

    /** Saves the device-login credential (the server's device token) for the current organization. */
    public static void setDeviceLoginToken(String token) {
        putString("Credential#" + CustomStrings.getOrgId(), token);
    }

    /** @return PASSCODE_LOGIN_SUCCEEDED, PASSCODE_LOGIN_FAILED or PASSCODE_LOGIN_NOT_SET */
    public static int tryPasscodeLogin(Context context, String orgId, String passcode) {
        String saved = getString("Passcode#" + orgId);
        if (saved == null) {
            return PASSCODE_LOGIN_NOT_SET;
        }
        return saved.equals(hash(passcode)) ? PASSCODE_LOGIN_SUCCEEDED : PASSCODE_LOGIN_FAILED;
    }

    private static String hash(String passcode) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(passcode.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // endregion
}
