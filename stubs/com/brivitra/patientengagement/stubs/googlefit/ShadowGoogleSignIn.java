/*
 * Stand-in for Google sign-in (Play services; tests and the start command only): Robolectric shadows of
 * GoogleSignIn, GoogleSignInClient and GoogleSignInAccount, swapped in through robolectric.properties ("shadows=",
 * which instruments these classes alone: the rest of their package can't be instrumented). The Google account of the
 * device is the one the host sets (setDeviceAccount, from the seed); an interactive sign-in (the client's sign-in
 * intent, which the user answers with answerSignIn, read by getSignedInAccountFromIntent) signs it in with the scopes
 * the options asked for and a new server auth code, which the Google token endpoint of the server stand-in
 * (GoogleFitHandler) trades for tokens. A silent sign-in answers the signed-in account, or SIGN_IN_REQUIRED.
 */
package com.brivitra.patientengagement.stubs.googlefit;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@Implements(GoogleSignIn.class)
public class ShadowGoogleSignIn {
    static final String ACTION_SIGN_IN = "com.brivitra.patientengagement.stubs.googlefit.SIGN_IN";
    private static String deviceEmail;
    private static GoogleSignInAccount signedIn;
    private static GoogleSignInOptions pendingOptions;
    /** The server auth code handed with each account signed in */
    static final Map<GoogleSignInAccount, String> authCodes = new HashMap<>();
    /** The server auth codes not yet traded for tokens, with their account's email */
    static final Map<String, String> openAuthCodes = new HashMap<>();

    /** The Google account on the device, or null for none (the sign-in then fails as cancelled). */
    public static void setDeviceAccount(String email) {
        deviceEmail = email;
    }

    /** The user answers the sign-in screen the activity started last: signs in with the device's account, or backs out. */
    public static void answerSignIn(Activity activity, boolean signIn) {
        ShadowActivity screen = Shadows.shadowOf(activity);
        Intent request = screen.getNextStartedActivityForResult().intent;
        screen.receiveResult(request, signIn ? Activity.RESULT_OK : Activity.RESULT_CANCELED, signIn ? request : null);
    }

    /** @return the email the code was handed out for, once; null for an unknown or used code */
    public static synchronized String redeemAuthCode(String code) {
        return openAuthCodes.remove(code);
    }

    @Implementation
    protected static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedIn;
    }

    @Implementation
    protected static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null && account.getGrantedScopes().containsAll(Arrays.asList(scopes));
    }

    @Implementation
    protected static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        // The sign-in grants the scopes of the client created last, not of the one whose intent
        // was answered.
        pendingOptions = options;
        return ShadowGoogleSignInClient.create(context, options);
    }

    @Implementation
    protected static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || !ACTION_SIGN_IN.equals(data.getAction()) || deviceEmail == null) {
            return Tasks.forException(new ApiException(new Status(12501)));
        }
        Scope[] rest = pendingOptions == null ? new Scope[0] : pendingOptions.getScopeArray();
        GoogleSignInAccount account = rest.length == 0 ? GoogleSignInAccount.fromAccount(new Account(deviceEmail, "com.google"))
                : GoogleSignInAccount.fromAccountAndScopes(new Account(deviceEmail, "com.google"), rest[0], rest);
        String code = UUID.randomUUID().toString();
        synchronized (ShadowGoogleSignIn.class) {
            authCodes.put(account, code);
            openAuthCodes.put(code, deviceEmail);
        }
        // The account is held in memory only, until reset, whereas Play services keeps the last
        // signed-in account across process starts.
        signedIn = account;
        return Tasks.forResult(account);
    }

    static Task<GoogleSignInAccount> silentSignIn() {
        return signedIn != null ? Tasks.forResult(signedIn) : Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
    }

    @Resetter
    public static void reset() {
        deviceEmail = null;
        signedIn = null;
        pendingOptions = null;
        authCodes.clear();
        openAuthCodes.clear();
    }
}
