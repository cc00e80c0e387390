package epic.mychart.android.library.utilities;

import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * Puts a server address typed by a person into the form the app uses.
 */
public final class UrlNormalizer {
    private UrlNormalizer() {
    }

    /**
     * @return {@code url} trimmed, with "https://" when it names no scheme, and with a trailing "/" when
     * {@code endWithSlash}; null for a blank address
     */
    @Nullable
    public static String normalize(@Nullable String url, boolean endWithSlash) {
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        String normalized = url.trim();
        String lower = normalized.toLowerCase(Locale.US);
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            normalized = "https://" + normalized;
        }
        if (endWithSlash && !normalized.endsWith("/")) {
            normalized += "/";
        }
        return normalized;
    }
}
