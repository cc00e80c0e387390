package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.util.ComponentAPIUtilKt;
import com.brivitra.patientengagement.core.locales.PELocale;

import java.util.Locale;

/**
 * Locale helpers.
 */
public final class LocaleUtil {
    private LocaleUtil() {
    }

    /**
     * @return the locale the app shows, as the application sets it; else the device's
     */
    public static PELocale getCurrentLocale() {
        IApplicationComponentAPI applicationAPI = ComponentAPIUtilKt.getApplicationComponentAPI();
        return applicationAPI != null ? applicationAPI.getCurrentLocale() : new PELocale(Locale.getDefault());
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
