package epic.mychart.android.library.utilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Null-safe string checks.
 */
public final class StringMatchUtils {
    private StringMatchUtils() {
    }

    public static boolean isNullOrEmpty(@Nullable String s) {
        return s == null || s.isEmpty();
    }

    @NonNull
    public static String emptyIfNull(@Nullable String s) {
        return s == null ? "" : s;
    }

    /**
     * True when both are null or both hold the same text, ignoring case.
     */
    public static boolean matches(@Nullable String a, @Nullable String b) {
        // Null matches only null, because equalsIgnoreCase(null) is false; "ABC" matches "abc".
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
