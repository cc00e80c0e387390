package epic.mychart.android.library.accountsettings;

import android.util.Base64;

import androidx.annotation.Nullable;

import epic.mychart.android.library.utilities.AppPreferences;

import java.security.KeyStore;
import java.security.cert.Certificate;

/**
 * This device as it is registered with the organization's server for push notifications.
 */
public class Device {
    /** Whether push notifications are on, with the number the server knows each state by. */
    public enum PnStatus {
        /**
         * These numbers are what the server knows each state by; changing one changes what is sent
         * for that state.
         */
        UNKNOWN(0),
        ON(1),
        OFF(2);

        private final int backingInt;

        PnStatus(int backingInt) {
            this.backingInt = backingInt;
        }

        public int getBackingInt() {
            return backingInt;
        }
    }

    /** Whether push notifications carry their (encrypted) details, with the server's number for each. */
    public enum DetailedPnStatus {
        /**
         * This numbering is separate from PnStatus, where 0 means UNKNOWN rather than OFF.
         */
        OFF(0),
        ON(1);

        private final int backingInt;

        DetailedPnStatus(int backingInt) {
            this.backingInt = backingInt;
        }

        public int getBackingInt() {
            return backingInt;
        }
    }

    /** Alias of the key pair whose public half the server encrypts detailed notifications with. */
    private static final String SERVER_ENCRYPTED_KEY_ALIAS = "MyChart_ServerEncryptedKey";

    private final String id;
    private final String appId;
    private final String pushToken;
    private final String name;
    private final String model;
    private final PnStatus pnStatus;
    private final String osVersion;
    private final String senderId;
    /**
     * Unlike the other fields this one is not final, because setDetailedPnStatus changes it after
     * the device is read.
     */
    private DetailedPnStatus detailedPnStatus;

    public Device(String id, String appId, String pushToken, String name, String model, PnStatus pnStatus,
                  String osVersion, String senderId, DetailedPnStatus detailedPnStatus) {
        this.id = id;
        this.appId = appId;
        this.pushToken = pushToken;
        this.name = name;
        this.model = model;
        this.pnStatus = pnStatus;
        this.osVersion = osVersion;
        this.senderId = senderId;
        this.detailedPnStatus = detailedPnStatus;
    }

    public String getId() {
        return id;
    }

    public String getAppId() {
        return appId;
    }

    public String getPushToken() {
        return pushToken;
    }

    public String getName() {
        return name;
    }

    public String getModel() {
        return model;
    }

    public PnStatus getPnStatus() {
        return pnStatus;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getSenderId() {
        return senderId;
    }

    public DetailedPnStatus getDetailedPnStatus() {
        return detailedPnStatus;
    }

    /** Also kept in the app's settings, where this device's next registration reads it. */
    public void setDetailedPnStatus(DetailedPnStatus detailedPnStatus) {
        this.detailedPnStatus = detailedPnStatus;
        // The value is saved by its enum name, so renaming a constant stops an earlier saved value
        // from matching. A null argument throws here.
        AppPreferences.savePreference(AppPreferences.KEY_DETAILED_PN_STATUS, detailedPnStatus.name());
    }

    /**
     * Read from the key store each time, so a key made after this device was read is sent.
     *
     * @return the Base64 public key of the detailed-notification key pair, or null while there is none
     */
    @Nullable
    public String getPublicKey() {
        try {
            // The Android key store has to be loaded with null before it is read; any failure
            // returns null, the same as a missing key.
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Certificate certificate = keyStore.getCertificate(SERVER_ENCRYPTED_KEY_ALIAS);
            // NO_WRAP keeps the Base64 text on one line with no line breaks.
            return certificate == null ? null : Base64.encodeToString(certificate.getPublicKey().getEncoded(), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}
