package com.brivitra.patientengagement.core.session;

import android.content.Context;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

/**
 * An organization's branding theme.
 */
public interface IPETheme {
    /**
     * The colours a theme brands.
     */
    enum BrandedColor {
        /**
         * Keys for getBrandedColor. Each one yields a packed colour int.
         */
        BACKGROUND_COLOR,
        BAR_TINT_COLOR,
        HEADER_BACKGROUND_COLOR,
        HEADER_TEXT_COLOR,
        INFORMATIONAL_BACKGROUND_COLOR,
        TINT_COLOR
    }

    /**
     * Returns a colour value, not a resource id, so pass it straight to setBackgroundColor and
     * similar.
     */
    @ColorInt
    int getBrandedColor(Context context, BrandedColor color);

    /**
     * @return the theme's name as the web pages know it, or null when unknown
     */
    @Nullable
    String currentThemeName();
}
