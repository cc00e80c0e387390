/*
 * Stand-in for Google sign-in (see ShadowGoogleSignIn): the server auth code of an account signed in through it.
 */
package com.brivitra.patientengagement.stubs.googlefit;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(GoogleSignInAccount.class)
public class ShadowGoogleSignInAccount {
    @RealObject
    private GoogleSignInAccount realAccount;

    @Implementation
    protected String getServerAuthCode() {
        // Given even when the options requested no server auth code.
        return ShadowGoogleSignIn.authCodes.get(realAccount);
    }
}
