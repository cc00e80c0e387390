package epic.mychart.android.library.general;

import androidx.annotation.Nullable;

/**
 * The organization whose strings and settings the session uses.
 */
public final class CustomStrings {
    /**
     * One value for the whole process, shared by every caller; setOrgId(null) clears it.
     */
    @Nullable
    private static String orgId;

    private CustomStrings() {
    }

    /** @return the organization's id; null before a login */
    public static String getOrgId() {
        return orgId;
    }

    public static void setOrgId(@Nullable String orgId) {
        CustomStrings.orgId = orgId;
    }
}
