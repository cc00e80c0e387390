/*
 * Calls the OAuth token endpoint and the fitness data endpoint over HttpURLConnection. Both token
 * calls go through requestToken, which posts a form and turns the JSON reply into a
 * GoogleFitTokenResult. fetchReadings sends a GET with a bearer token. Every response passes
 * through read, which turns 400 and 401 into GoogleAuthException and any other non-2xx status into
 * IOException, and always disconnects. The base URL is read from preferences on each call, and an
 * optional Network pins a request to that network.
 */
package epic.mychart.android.library.externalaccounts.googlefit;

import android.net.Network;

import androidx.annotation.Nullable;

import com.google.android.gms.auth.GoogleAuthException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import epic.mychart.android.library.externalaccounts.shared.supportclasses.HealthReadingMapper;
import epic.mychart.android.library.utilities.Preferences;

/**
 * Google's web API for the user's fitness data: the OAuth token endpoint and the Fit data sets. Their base URL
 * is the setting {@link #BASE_URL_KEY} (Google's by default).
 */
public final class GoogleFitApiClient {
    public static final String BASE_URL_KEY = "epic.mychart.android.library.googlefit#BASE_URL";
    private static final String DEFAULT_BASE_URL = "https://www.googleapis.com/";

    private GoogleFitApiClient() {
    }

    private static String baseUrl() {
        String baseUrl = Preferences.getString(BASE_URL_KEY);
        // With the setting unset, requests go to the default base. A configured value needs a
        // trailing slash, because paths are appended directly.
        return baseUrl == null ? DEFAULT_BASE_URL : baseUrl;
    }

    /**
     * Trades the server auth code of a new sign-in for an access and a refresh token.
     */
    public static GoogleFitTokenResult exchangeAuthCode(String clientId, String clientSecret, String authCode) throws GoogleAuthException, JSONException, IOException {
        // There is no refresh token yet to fall back on, so a reply without one yields a null
        // refresh token, which requestTokens reports as an error.
        return requestToken("grant_type=authorization_code&code=" + encode(authCode), clientId, clientSecret, null, null);
    }

    /**
     * @return a new access token for the refresh token (and the same refresh token)
     */
    public static GoogleFitTokenResult fetchAccessToken(String clientId, String clientSecret, String refreshToken, @Nullable Network network) throws GoogleAuthException, JSONException, IOException {
        // The refresh token is passed along so it is kept when the reply carries only a new access
        // token.
        return requestToken("grant_type=refresh_token&refresh_token=" + encode(refreshToken), clientId, clientSecret, refreshToken, network);
    }

    /**
     * @return the JSON of the row's data points between the times, or of the changes after the page token
     */
    public static String fetchReadings(String accessToken, Date start, Date end, int valueTypeId, @Nullable String pageToken, @Nullable Network network) throws GoogleAuthException, IOException {
        // Any occurrence of the default base in the built URL is swapped for the configured one;
        // when the two match, the URL is unchanged.
        String url = HealthReadingMapper.buildFitUrl(valueTypeId, start, end, pageToken).replace(DEFAULT_BASE_URL, baseUrl());
        HttpURLConnection connection = open(url, network);
        connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        return read(connection);
    }

    private static GoogleFitTokenResult requestToken(String grant, String clientId, String clientSecret, @Nullable String refreshToken, @Nullable Network network) throws GoogleAuthException, JSONException, IOException {
        HttpURLConnection connection = open(baseUrl() + "oauth2/v4/token", network);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            // The grant fields come first and the client credentials are appended after them, each
            // value URL-encoded so characters such as & or = cannot split fields.
            out.write((grant + "&client_id=" + encode(clientId) + "&client_secret=" + encode(clientSecret)).getBytes(StandardCharsets.UTF_8));
        }
        JSONObject json = new JSONObject(read(connection));
        // expires_in is in seconds; for example, 3600 gives now plus 3,600,000 ms. If the field is
        // missing, optLong gives 0, and the token counts as expired at once.
        long expirationTime = System.currentTimeMillis() + json.optLong("expires_in") * 1000L;
        // optString with a fallback returns the caller's refresh token when the reply omits one,
        // or null on the auth code path.
        return new GoogleFitTokenResult(json.optString("access_token"), json.optString("refresh_token", refreshToken), expirationTime);
    }

    private static HttpURLConnection open(String url, @Nullable Network network) throws IOException {
        URL address = new URL(url);
        // A given Network binds the socket to that network; with null, the system default route is
        // used.
        return (HttpURLConnection) (network != null ? network.openConnection(address) : address.openConnection());
    }

    /** A refused authorization is a GoogleAuthException, any other failure an IOException. */
    private static String read(HttpURLConnection connection) throws GoogleAuthException, IOException {
        try {
            int status = connection.getResponseCode();
            // Both 400 and 401 are reported as an authorization refusal rather than a network
            // failure, so callers can treat them differently.
            if (status == HttpURLConnection.HTTP_BAD_REQUEST || status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new GoogleAuthException("Google authorization refused: HTTP " + status);
            }
            // Integer division groups statuses by hundreds: 200 and 204 pass, while 302 gives 3
            // and 503 gives 5, so both throw.
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " " + connection.getURL());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The loop copies 8 KB at a time until read returns -1 at end of stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } finally {
            // The finally block releases the connection on success and on either thrown exception.
            connection.disconnect();
        }
    }

    private static String encode(String value) throws IOException {
        // A null value is sent as an empty string rather than failing, and spaces encode as '+'
        // per form encoding.
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
