package epic.mychart.android.library.externalaccounts.googlefit;

import java.util.HashMap;
import java.util.Map;

import epic.mychart.android.library.utilities.Preferences;

/**
 * Where each row's reading sync stopped: the page token stored after the server took the row's readings.
 */
public final class GoogleFitPageState {
    private GoogleFitPageState() {
    }

    /** The key a row's page token is stored under for the link */
    public static String pageTokenKey(String tokenKey, int valueTypeId) {
        // No separator is added. Token key "abc" and row 12 give "Page Tokenabc12".
        return "Page Token" + tokenKey + valueTypeId;
    }

    /**
     * @return the stored page token of each row that has one
     */
    public static Map<Integer, String> getPageTokens(String tokenKey, int[] ids) {
        Map<Integer, String> tokens = new HashMap<>();
        for (int id : ids) {
            String token = Preferences.getString(pageTokenKey(tokenKey, id));
            // Rows with no stored token are left out of the map.
            if (token != null) {
                tokens.put(id, token);
            }
        }
        return tokens;
    }

    /**
     * @return the token that asks for the changes from now on: the current time in nanoseconds
     */
    public static String initialPageToken() {
        // Milliseconds with six zeros appended are nanoseconds. 1700000000000 ms gives
        // "1700000000000000000".
        return System.currentTimeMillis() + "000000";
    }
}
