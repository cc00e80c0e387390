package epic.mychart.android.library.general;

import androidx.annotation.Nullable;

/**
 * The organization whose strings and settings the session uses.
 */
public final class CustomStrings {
    @Nullable
    private static String orgId;

    private CustomStrings() {
    }

    @Nullable
    public static String getOrgId() {
        return orgId;
    }

    public static void setOrgId(@Nullable String orgId) {
        CustomStrings.orgId = orgId;
    }
}
