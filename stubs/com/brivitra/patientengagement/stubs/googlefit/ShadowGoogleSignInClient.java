/*
 * Stand-in for Google sign-in (see ShadowGoogleSignIn): the client's sign-in intent and silent sign-in.
 */
package com.brivitra.patientengagement.stubs.googlefit;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@Implements(GoogleSignInClient.class)
public class ShadowGoogleSignInClient {
    static GoogleSignInClient create(Context context, GoogleSignInOptions options) {
        return Shadow.newInstance(GoogleSignInClient.class, new Class<?>[] {Context.class, GoogleSignInOptions.class},
                new Object[] {context, options});
    }

    @Implementation
    protected Intent getSignInIntent() {
        // Unlike Play services, which opens Google's sign-in screen, this intent carries only the
        // action that getSignedInAccountFromIntent checks; answerSignIn answers it.
        return new Intent(ShadowGoogleSignIn.ACTION_SIGN_IN);
    }

    @Implementation
    protected Task<GoogleSignInAccount> silentSignIn() {
        return ShadowGoogleSignIn.silentSignIn();
    }
}
