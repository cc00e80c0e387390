/*
 * Receives Firebase Cloud Messaging messages and tokens for the app. Each incoming message first
 * goes through decryptMessage. It unwraps an encrypted payload with a key held by SecureKeyHelper
 * and merges the decrypted subject, body and deeplink back into the message data. On failure it
 * reports through DetailedPushManager where it can and returns the message unchanged.
 * showMessageNotification then reads the payload JSON, takes a notification ID from a counter kept
 * in Preferences, picks a channel from the notification source and posts the notification. New
 * tokens are forwarded to RegistrationIntentService as queued work.
 */
package epic.mychart.android.library.pushnotifications;

import android.app.PendingIntent;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.utilities.EncryptionUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.NotificationUtil;
import epic.mychart.android.library.utilities.SecureKeyHelper;
import epic.mychart.android.library.utilities.Preferences;
import epic.mychart.android.library.utilities.StringMatchUtils;

import java.security.KeyStoreException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is the MyChart implementation of FCM push notification support.
 */
@Keep
public class CustomFcmListenerService extends FirebaseMessagingService {
    /**
     * Preferences key for the counter that NextPushNotificationID reads and advances.
     */
    private static final String PROPERTY_PUSH_NOTIFICATION_ID = "FirebaseMessagingService#PushNotificationID";
    /**
     * Intent extra key under which onNewToken hands the fresh token to RegistrationIntentService.
     */
    public static String RECEIVED_FIREBASE_TOKEN = "CustomFcmListenerService.RECEIVED_FIREBASE_TOKEN";

    //Returns the next notification ID
    private static synchronized int NextPushNotificationID() {
        //Pull current ID
        int i = Preferences.getInt(PROPERTY_PUSH_NOTIFICATION_ID, 0);

        //Increment notification ID
        Preferences.putInt(PROPERTY_PUSH_NOTIFICATION_ID, i+1);
        // Returns the value from before the increment, so the first call yields 0 and stores 1.
        // The static synchronized lock stops concurrent callers of this method from reading the
        // same value. Past Integer.MAX_VALUE, i+1 wraps to a negative number.
        return i;

    }

    /**
     * The payload field is JSON holding encapsulatedKey and ePayload. The Base64 encapsulatedKey
     * is decrypted with the stored server-encrypted key to give a Base64 AES key, and that key
     * decrypts ePayload into the detailed JSON. Every path returns a message, so the caller always
     * has something to show.
     */
    private RemoteMessage decryptMessage(RemoteMessage message) {
        String payloadKey = "payload";
        try {
            JSONObject wrappedPayload = getJsonObjectPayload(message.getData().get(payloadKey));
            String encapsulatedKey = wrappedPayload.getString("encapsulatedKey");
            byte[] decodedKey = Base64.decode(encapsulatedKey, Base64.DEFAULT);
            String aesKey = SecureKeyHelper.decryptWithKey("MyChart_ServerEncryptedKey", decodedKey);
            byte[] decodedAesKey = Base64.decode(aesKey, Base64.DEFAULT);
            String ePayload = wrappedPayload.getString("ePayload");
            String decryptedPayload = EncryptionUtil.decrypt(ePayload, decodedAesKey);

            // A null result from EncryptionUtil.decrypt is routed into the DecryptionException
            // branch below, so one org's failure is reported instead of passing silently.
            if (decryptedPayload == null) {
                throw new SecureKeyHelper.DecryptionException();
            }

            JSONObject payload = new JSONObject(decryptedPayload);
            // The rebuilt message keeps the original ID, type, TTL and collapse key but carries
            // the merged data map.
            RemoteMessage.Builder messageBuilder = copyMessageBuilder(message);
            messageBuilder.setData(mergeDetailsIntoPayload(message.getData(), payload));
            return messageBuilder.build();
        } catch (JSONException | NullPointerException | KeyStoreException exception) {
            //skip and notify
        } catch (SecureKeyHelper.KeyNotFoundException keyNotFound) {
            // A missing key causes failure reporting for every org of this customer, then the key
            // is deleted and created anew. Any exception here is swallowed, so the original
            // message still reaches the caller.
            try {
                JSONObject wrappedPayload = getJsonObjectPayload(message.getData().get(payloadKey));
                String customerId = wrappedPayload.getString("customerID");
                DetailedPushManager.notifyFailureAllOrgs(this, NotificationUtil.getSuffixAfterDash(customerId));
                SecureKeyHelper.deleteKey("MyChart_ServerEncryptedKey", false);
                SecureKeyHelper.createKey("MyChart_ServerEncryptedKey");
            } catch (Exception exception2) {
                //skip and notify
            }
        } catch (SecureKeyHelper.DecryptionException error) {
            try {
                JSONObject wrappedPayload = getJsonObjectPayload(message.getData().get(payloadKey));
                String customerId = wrappedPayload.getString("customerID");
                DetailedPushManager.notifyFailureOneOrg(this, NotificationUtil.getSuffixAfterDash(customerId));
            } catch (Exception exception2) {
                //skip and notify
            }
        }

        // Reached only after a caught failure; the returned message still carries its encrypted
        // payload fields.
        return message;
    }

    /**
     * Example: a source of "VirtualCare#42" or "CareCompanion" goes to the To Do channel, as does
     * any source in which StringUtils.containsSegment finds a "Tasks" segment split on "#". All
     * other sources go to the general channel.
     */
    private String getNotificationChannel(String notificationSource) {
        if (isCareCompanionMessage(notificationSource) || StringUtils.containsSegment(notificationSource, "#", "Tasks", false)) {
            //CareCompanion and Tasks notifications are put on the "To Do" channel
            return NotificationUtil.ensureTodoChannel(getApplicationContext());
        } else {
            return NotificationUtil.ensureGeneralChannel(getApplicationContext());
        }
    }

    /**
     * Returns an empty string when the key is missing or JSON null, so callers never receive null
     * and can split the result.
     */
    private String getNotificationSource(@NonNull JSONObject payload) throws JSONException {
        String notificationSource = "";
        if (!payload.isNull("notificationSource")) {
            notificationSource = payload.getString("notificationSource");
        }
        return notificationSource;
    }

    /**
     * detailedSubject and detailedBody are required, so a payload lacking either throws
     * JSONException, which decryptMessage catches. deeplink is optional, and optString yields an
     * empty string when it is absent. The encrypted fields are removed from the outer payload
     * before the plain title, alert and deeplink are added. The result is written back into the
     * same map that was passed in.
     */
    private Map mergeDetailsIntoPayload(Map originalMessage, JSONObject payload) throws JSONException {
        String title = null;
        String body = null;
        String deeplink = null;

        title = payload.getString("detailedSubject");
        body = payload.getString("detailedBody");
        deeplink = payload.optString("deeplink");
        String payloadKey = "payload";
        String original = (String)originalMessage.get(payloadKey);

        if (original == null) {
            return originalMessage;
        }

        JSONObject combinedDetails = new JSONObject(original);
        combinedDetails.remove("ePayload");
        combinedDetails.remove("encapsulatedKey");
        combinedDetails.put("messageTitle", title);
        combinedDetails.put("alert", body);
        // An empty deeplink is left out rather than stored as an empty value.
        if (!StringUtils.isNullOrEmpty(deeplink)) {
            combinedDetails.put("deeplink", deeplink);
        }

        originalMessage.put(payloadKey, combinedDetails.toString());

        return originalMessage;
    }

    private RemoteMessage.Builder copyMessageBuilder(RemoteMessage message) {
        // The builder takes a destination argument. Only the five fields copied below carry over,
        // and the optional ones are set only when non-null.
        RemoteMessage.Builder copy = new RemoteMessage.Builder("placeholder");

        if (message.getMessageId() != null) {
            copy.setMessageId(message.getMessageId());
        }

        if (message.getMessageType() != null) {
            copy.setMessageType(message.getMessageType());
        }

        copy.setTtl(message.getTtl());

        if (message.getCollapseKey() != null) {
            copy.setCollapseKey(message.getCollapseKey());
        }

        copy.setData(message.getData());

        return copy;
    }

    private boolean isCareCompanionMessage(String notificationSource) {
        // Only the part before the first "#" is tested against VirtualCare, while CareCompanion is
        // tested against the whole source. A source made only of "#" characters splits to an empty
        // array, so index 0 throws.
        boolean isVirtualCareIdentifier = StringMatchUtils.matches(notificationSource.split("#")[0], "VirtualCare");
        boolean isCareCompanionIdentifier = StringMatchUtils.matches(notificationSource, "CareCompanion");
        return isVirtualCareIdentifier || isCareCompanionIdentifier;
    }

    private void showMessageNotification(RemoteMessage message) {
        try {
            JSONObject payload = getJsonObjectPayload(message.getData().get("payload"));
            // Falls back to the application name when messageTitle is absent or JSON null.
            String messageTitle = !payload.isNull("messageTitle") ? payload.getString("messageTitle") : MyChartManager.getApplicationName(CustomFcmListenerService.this);
            // These asserts act only when Java assertions are enabled. When one fires, the
            // AssertionError is caught below and logged like any other failure.
            assert !StringUtils.isNullOrEmpty(messageTitle);
            String messageBody = payload.getString("alert");
            assert !StringUtils.isNullOrEmpty(messageBody);
            assert !StringUtils.isNullOrEmpty(NotificationUtil.getSuffixAfterDash(payload.getString("customerID")));
            // The ID is taken before the channel is chosen and the notification sent, so a later
            // failure still uses up an ID.
            int notificationId = NextPushNotificationID();
            String notificationSource = getNotificationSource(payload);
            if (isCareCompanionMessage(notificationSource)) {
                // CareCompanion and VirtualCare messages also send a received-notification
                // broadcast before the notification is posted.
                BroadcastManager.sendBroadcast(getApplicationContext(), "epic.mychart.android.library.broadcast.IMyChartRefComponentAPI#ACTION_FCM_LISTENER_SERVICE_RECEIVED_NOTIFICATION");
            }

            sendNotification(messageTitle, messageBody, notificationId, getNotificationChannel(notificationSource), message);
        } catch (AssertionError | Exception e) {
            // A malformed or still-encrypted payload ends here: the error is logged and nothing is
            // rethrown.
            Log.e("PayloadException", e.toString());
        }
    }

    public JSONObject getJsonObjectPayload(String messagePayload) throws JSONException {
        return new JSONObject(messagePayload);
    }

    /**
     * Called when message is received.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Decryption must come first so showMessageNotification reads the merged messageTitle and
        // alert rather than the encrypted wrapper.
        message = decryptMessage(message);
        showMessageNotification(message);
    }

    /**
    * Called when FCM provides a new token.
    */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // Register when a new token comes in
        Intent regIntent = new Intent(CustomFcmListenerService.this, RegistrationIntentService.class);
        regIntent.putExtra(RECEIVED_FIREBASE_TOKEN, token);
        // Registration runs as queued work in RegistrationIntentService, which reads the token
        // from the RECEIVED_FIREBASE_TOKEN extra.
        RegistrationIntentService.enqueueWork(CustomFcmListenerService.this, regIntent);
    }

    /**
     * Create and show a userNotification containing the received message.
     */
    public void sendNotification(String messageTitle, String messageBody, int notificationID, String channelId, RemoteMessage message) {
        // FLAG_ONE_SHOT is passed as the PendingIntent flags, which on Android means the intent
        // can be sent only once.
        int notificationFlags = PendingIntent.FLAG_ONE_SHOT;
        NotificationUtil.showRemoteMessageNotification(CustomFcmListenerService.this, channelId, notificationID, notificationFlags, messageTitle, messageBody, message);
    }

}
