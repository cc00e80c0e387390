package com.brivitra.patientengagement.core.utilities;

import androidx.annotation.Nullable;

import java.util.Locale;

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
     * @return the organization id in the form it is stored in: trimmed, upper case
     */
    public static String formatOrgId(String orgId) {
        return orgId.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * @return the hardware address as six upper-case hex pairs joined by ':', or null when
     * {@code address} does not hold twelve hex digits
     */
    @Nullable
    public static String formatAddress(String address) {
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
