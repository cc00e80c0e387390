package epic.mychart.android.library.externalaccounts.googlefit;

/**
 * Tokens the OAuth token endpoint hands out for the user's Google account.
 */
public class GoogleFitTokenResult {
    private final String accessToken;
    /**
     * Null when an auth-code exchange returned no refresh token. After a refresh, it is the token
     * that was sent unless a new one came back.
     */
    private final String refreshToken;
    private final long expirationTime;

    /**
     * @param expirationTime when the access token expires, in epoch milliseconds
     */
    public GoogleFitTokenResult(String accessToken, String refreshToken, long expirationTime) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expirationTime = expirationTime;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpirationTime() {
        return expirationTime;
    }
}
