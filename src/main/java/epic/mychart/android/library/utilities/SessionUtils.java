package epic.mychart.android.library.utilities;

import android.content.Context;

/**
 * The device-token session that lets the user sign in with a passcode.
 */
public final class SessionUtils {
    private SessionUtils() {
    }

    /**
     * Ends it for the saved organization: the passcode and the tokens kept for it are forgotten.
     */
    public static void clearSession(Context context) {
        // Only the saved organization's device login is cleared; other organizations keep theirs.
        LoginMethodHelper.disableSecondaryLogin(context, AppPreferences.getSavedOrgId());
    }
}
