package com.brivitra.patientengagement.core.utilities;

import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * String helpers.
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isNullOrEmpty(@Nullable String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNullOrWhiteSpace(@Nullable String s) {
        // trim() strips only characters up to U+0020, so a non-breaking space counts as text.
        return s == null || s.trim().isEmpty();
    }

    /**
     * @return {@code s}, or null when it is null or empty
     */
    @Nullable
    public static String nullIfEmpty(@Nullable String s) {
        return isNullOrEmpty(s) ? null : s;
    }

    /**
     * @return {@code s}, or null when it is null or only whitespace
     */
    @Nullable
    public static String takeIfNotNullOrWhitespace(@Nullable String s) {
        return isNullOrWhiteSpace(s) ? null : s;
    }

    /**
     * @return true when both are null or both hold the same text, with case ignored when {@code ignoreCase}
     */
    public static boolean stringsMatch(@Nullable String a, @Nullable String b, boolean ignoreCase) {
        // A null b against a non-null a is false in both modes.
        return a == null ? b == null : ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
    }

    /**
     * @return true when both are null or both hold the same text
     */
    public static boolean areEqual(@Nullable String a, @Nullable String b) {
        return stringsMatch(a, b, false);
    }

    public static boolean areEqual(@Nullable String a, @Nullable String b, boolean ignoreCase) {
        return stringsMatch(a, b, ignoreCase);
    }

    public static boolean isEqual(@Nullable String a, @Nullable String b) {
        return stringsMatch(a, b, false);
    }

    public static boolean isEqualIgnoreCase(@Nullable String a, @Nullable String b) {
        return stringsMatch(a, b, true);
    }

    /**
     * @return true when {@code s} holds {@code part}, with case ignored when {@code ignoreCase}; false when either is null
     */
    public static boolean contains(@Nullable String s, @Nullable String part, boolean ignoreCase) {
        if (s == null || part == null) {
            return false;
        }
        // Locale.ROOT keeps case folding the same whatever the device locale is, e.g. Turkish.
        return ignoreCase ? s.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT)) : s.contains(part);
    }

    /**
     * @return true when both are null or hold the same text once trimmed, case ignored
     */
    public static boolean areEquivalent(@Nullable String a, @Nullable String b) {
        // Only leading and trailing whitespace is ignored; inner spacing must match.
        return a == null ? b == null : b != null && a.trim().equalsIgnoreCase(b.trim());
    }

    /**
     * @return {@code s} trimmed and in lower case, the form keys are compared in
     */
    public static String normalize(String s) {
        return s.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * @return true when one of the {@code separator}-separated segments of {@code s} is {@code segment}, with
     * case ignored unless {@code caseSensitive}
     */
    public static boolean containsSegment(String s, String separator, String segment, boolean caseSensitive) {
        // The separator is literal, not a regex. Segments are not trimmed, and trailing empty ones
        // are dropped: "a,,b" holds "" but "a," does not.
        for (String part : s.split(Pattern.quote(separator))) {
            if (stringsMatch(part, segment, !caseSensitive)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return {@code s} with its HTML character references (e.g. {@code &amp;amp;}) turned into the characters
     */
    @Nullable
    public static String unescapeHtml(@Nullable String s) {
        // Tags are parsed as well: "<b>x</b>" comes back as "x".
        return s == null ? null : HtmlCompat.fromHtml(s, HtmlCompat.FROM_HTML_MODE_LEGACY).toString();
    }

    /**
     * @return the organization id in the form it is stored in: trimmed, upper case
     */
    public static String formatOrgId(String orgId) {
        // Locale.ROOT keeps the upper-casing the same on every device locale. Example: " ab1 "
        // gives "AB1".
        return orgId.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * @return the organization id without the part from its first '-' on (the server's suffix), as
     * {@link #formatOrgId} stores it
     */
    public static String getBaseOrgId(String orgId) {
        // The '-' is found before trimming: " ab-1" gives "AB".
        int suffix = orgId.indexOf('-');
        return formatOrgId(suffix < 0 ? orgId : orgId.substring(0, suffix));
    }

    /**
     * @return the hardware address as six upper-case hex pairs joined by ':', or null when
     * {@code address} does not hold twelve hex digits
     */
    @Nullable
    public static String formatAddress(String address) {
        // Example: "0a-1b-2c-3d-4e-5f" and "0a1b2c3d4e5f" both give "0A:1B:2C:3D:4E:5F". Dots are
        // not stripped, so a dotted address gives null.
        String digits = address.replaceAll("[:\\-\\s]", "").toUpperCase(Locale.ROOT);
        if (!digits.matches("[0-9A-F]{12}")) {
            return null;
        }
        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) {
                formatted.append(':');
            }
            formatted.append(digits, i, i + 2);
        }
        return formatted.toString();
    }
}
