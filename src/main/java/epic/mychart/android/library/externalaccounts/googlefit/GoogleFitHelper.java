package epic.mychart.android.library.externalaccounts.googlefit;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.R;
import epic.mychart.android.library.externalaccounts.shared.supportclasses.HealthReadingMapper;
import epic.mychart.android.library.utilities.AppPreferences;

/**
 * The Google side of Health Links: the app's OAuth client, the tokens of the user's Google account, and the
 * reports of how a sync went.
 */
public final class GoogleFitHelper {
    private static final String TAG = "MyChart";

    private GoogleFitHelper() {
    }

    /** Told the result of trading a sign-in's server auth code for tokens. */
    public interface TokenListener {
        void onError();

        void onSuccess(GoogleFitTokenResult tokenResult);
    }

    public static String getClientId(Context context) {
        return context.getString(R.string.wp_google_fit_client_id);
    }

    public static String getClientSecret(Context context) {
        return context.getString(R.string.wp_google_fit_client_secret);
    }

    /**
     * Trades the auth code for an access and a refresh token off the main thread; the listener is told on the
     * main thread.
     */
    public static void requestTokens(String orgId, String clientId, String clientSecret, String authCode, TokenListener listener) {
        Handler mainThread = new Handler(Looper.getMainLooper());
        // The exchange runs on a new thread because HTTP on the main thread is refused by Android.
        // The Handler on the main looper brings the result back for the listener.
        new Thread(() -> {
            GoogleFitTokenResult result;
            try {
                result = GoogleFitApiClient.exchangeAuthCode(clientId, clientSecret, authCode);
            } catch (Exception e) {
                Log.e(TAG, "Google token request failed for org " + orgId + ": " + e);
                result = null;
            }
            // The lambda below needs an effectively final copy, since result is assigned in both
            // branches.
            GoogleFitTokenResult tokens = result;
            mainThread.post(() -> {
                // Success needs a non-empty access token and a non-empty refresh token. An
                // exchange whose response had no refresh token gives null here, which counts as an
                // error.
                if (tokens == null || tokens.getAccessToken().isEmpty() || tokens.getRefreshToken() == null || tokens.getRefreshToken().isEmpty()) {
                    listener.onError();
                } else {
                    listener.onSuccess(tokens);
                }
            });
        }).start();
    }

    /**
     * Keeps the access token for the link until it expires, as "token&&&expiry".
     */
    public static void saveAccessToken(String tokenKey, String accessToken, long expirationTime) throws Exception {
        // An access token "abc" expiring at 1700000000000 ms is stored as "abc&&&1700000000000". A
        // storage failure propagates to the caller.
        AppPreferences.putString(accessToken + "&&&" + expirationTime, tokenKey, false);
    }

    public static void showStorageError(Context context) {
        Toast.makeText(context, R.string.wp_google_fit_storage_error, Toast.LENGTH_LONG).show();
    }

    /**
     * @return the names of the rows, separated by commas
     */
    public static String formatDataTypes(Context context, List<Integer> rows) {
        // Two rows give "name1, name2". An empty list gives "".
        List<String> names = new ArrayList<>();
        for (Integer row : rows) {
            names.add(HealthReadingMapper.getRowName(row, context));
        }
        return String.join(", ", names);
    }

    /** A sign-in the user cancelled is no error; any other is shown. */
    public static void handleSignInError(Activity activity, String orgId, ApiException exception) {
        Log.e(TAG, "Google sign-in failed for org " + orgId + ": " + exception.getStatusCode());
        // A cancelled sign-in is only logged, with no toast.
        if (exception.getStatusCode() != GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
            Toast.makeText(activity, R.string.wp_google_fit_sign_in_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * This and the handlers below only log. The context is not used, so a background job may pass
     * null.
     */
    public static void handleAuthError(@Nullable Context context, Exception exception, String accountId) {
        Log.e(TAG, "Health data authorization failed for " + accountId + ": " + exception);
    }

    public static void handleTransientAuthError(@Nullable Context context, Exception exception, String accountId) {
        Log.w(TAG, "Health data authorization failed once for " + accountId + ": " + exception);
    }

    public static void handleNetworkError(@Nullable Context context, IOException exception, String accountId) {
        Log.e(TAG, "Health data network error for " + accountId + ": " + exception);
    }

    public static void handleReadingError(@Nullable Context context, int rowType, Exception exception, String accountId) {
        Log.e(TAG, "Health data of row " + rowType + " could not be read for " + accountId + ": " + exception);
    }

    public static void handleNoNewReadings(@Nullable Context context, String accountId) {
        Log.i(TAG, "No new health data for " + accountId);
    }

    public static void handleTokenSaveError(@Nullable Context context) {
        Log.e(TAG, "The Google access token could not be saved");
    }

    public static void handleSyncException(Context context, int rowType, Exception exception, String linkId) {
        Log.e(TAG, "Health Connect row " + rowType + " could not be read for link " + linkId + ": " + exception);
    }

    public static void handleIOException(Context context, IOException exception, String linkId) {
        Log.e(TAG, "Health Connect could not be reached for link " + linkId + ": " + exception);
    }

    public static void logSuccessWithData(Context context, String orgId) {
        Log.i(TAG, "Background health data sync for org " + orgId + ": success");
    }

    public static void logPartialSuccess(Context context, String orgId) {
        Log.i(TAG, "Background health data sync for org " + orgId + ": partial success");
    }

    public static void logDisconnected(Context context, String orgId) {
        Log.i(TAG, "Background health data sync for org " + orgId + ": disconnected");
    }

    public static void logInvalidData(Context context, String orgId) {
        Log.i(TAG, "Background health data sync for org " + orgId + ": invalid data");
    }

    public static void logFailure(Context context, String orgId) {
        Log.i(TAG, "Background health data sync for org " + orgId + ": failure");
    }
}
