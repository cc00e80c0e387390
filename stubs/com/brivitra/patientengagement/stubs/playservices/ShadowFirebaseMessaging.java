/*
 * Stand-in for the messaging token Google Play services gives this install (tests and the start command only): a
 * Robolectric shadow of FirebaseMessaging, swapped in through robolectric.properties ("shadows="). The first token
 * asked for is made for this install (at random) and kept in the app's data; the same one is answered after, until
 * the app's data is cleared.
 */
package com.brivitra.patientengagement.stubs.playservices;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;

@Implements(FirebaseMessaging.class)
public class ShadowFirebaseMessaging {
    @Implementation
    protected synchronized Task<String> getToken() {
        SharedPreferences store = RuntimeEnvironment.getApplication().getSharedPreferences("messaging_token", Context.MODE_PRIVATE);
        String token = store.getString("token", null);
        if (token == null) {
            // A random UUID, not a token that Firebase Cloud Messaging would accept.
            token = UUID.randomUUID().toString();
            store.edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }
}
