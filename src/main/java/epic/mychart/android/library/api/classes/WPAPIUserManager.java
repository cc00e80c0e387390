package epic.mychart.android.library.api.classes;

import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus;
import epic.mychart.android.library.general.PersonProvider;

/**
 * The public API's view of the signed-in user.
 */
public final class WPAPIUserManager {
    private WPAPIUserManager() {
    }

    /** @return how far the user is signed in (the session's state, PersonProvider) */
    public static WPAPIAuthenticationStatus getAuthenticationStatus() {
        // This passes PersonProvider's status straight through, so the public API reports whatever
        // PersonProvider reports.
        return PersonProvider.getAuthenticationStatus();
    }
}
