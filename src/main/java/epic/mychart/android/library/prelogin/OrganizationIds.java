package epic.mychart.android.library.prelogin;

import java.util.Collection;

import epic.mychart.android.library.utilities.AppPreferences;

/**
 * The ids of the organizations saved on this device (AppPreferences.getSavedWebServices).
 */
public final class OrganizationIds {
    /**
     * Only static lookups are offered here, so the class is never instantiated.
     */
    private OrganizationIds() {
    }

    /**
     * These are the ids NotificationActivity.resolveOrgId matches a push notification's customer
     * suffix against.
     */
    public static Collection<String> getAll() {
        return AppPreferences.getSavedWebServices();
    }
}
