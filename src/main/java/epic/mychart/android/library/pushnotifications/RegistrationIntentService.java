package epic.mychart.android.library.pushnotifications;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import epic.mychart.android.library.accountsettings.PushNotificationRegistrationHelper;
import epic.mychart.android.library.general.PersonProvider;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.Preferences;

/**
 * Registers this device for push notifications in the background: keeps the messaging token where the device
 * record reads it (the token handed in by {@link CustomFcmListenerService#onNewToken}, or else the current one
 * asked of Firebase) and, while a user is signed in, saves the device with that token to the organization's
 * server.
 */
public class RegistrationIntentService extends JobIntentService {
    /**
     * JobIntentService requires every piece of work for this class to use the same job ID.
     */
    private static final int JOB_ID = 50020;

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, RegistrationIntentService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // A token handed in by onNewToken is used as it stands, with no round trip to Firebase.
        String token = intent.getStringExtra(CustomFcmListenerService.RECEIVED_FIREBASE_TOKEN);
        if (token == null) {
            try {
                // This blocks, which is allowed because onHandleWork runs on a background thread.
                token = Tasks.await(FirebaseMessaging.getInstance().getToken());
            } catch (Exception e) {
                Log.e("RegistrationIntentService", "No messaging token: " + e);
                // Without a token, nothing is stored and the device is not saved.
                return;
            }
        }
        // This is stored before saveDevice so that the device record being saved carries this
        // token.
        Preferences.putString("Device#PushToken", token);
        // With nobody signed in, the token is only kept locally.
        if (PersonProvider.getInstance() != null) {
            PushNotificationRegistrationHelper.saveDevice(AppPreferences.getDevice(), false, null);
        }
    }
}
