package com.brivitra.patientengagement.authentication.login.utilities;

import androidx.annotation.Nullable;

/**
 * Null-safe object helpers.
 */
public final class ObjectUtils {
    /**
     * Static helpers only, never instantiated.
     */
    private ObjectUtils() {
    }

    /**
     * @return value, or defaultValue when value is null
     */
    public static <T> T defaultIfNull(@Nullable T value, T defaultValue) {
        // defaultValue may be null too, and then null is returned.
        return value != null ? value : defaultValue;
    }
}
