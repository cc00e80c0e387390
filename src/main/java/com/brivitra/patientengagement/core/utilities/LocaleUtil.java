package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.brivitra.patientengagement.core.locales.PELocale;

/**
 * Locale helpers.
 */
public final class LocaleUtil {
    private LocaleUtil() {
    }

    /**
     * @return the app's resources in {@code locale}
     */
    public static Resources getLocalizedResources(Context context, PELocale locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale.getLocale());
        return context.createConfigurationContext(configuration).getResources();
    }
}
