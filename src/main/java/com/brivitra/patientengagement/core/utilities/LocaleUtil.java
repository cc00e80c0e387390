package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;

import androidx.annotation.Nullable;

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
        // Without an application component, the device default is used.
        return applicationAPI != null ? applicationAPI.getCurrentLocale() : new PELocale(Locale.getDefault());
    }

    /**
     * @return the locale dates and numbers are formatted in, as the application sets it; else the device's
     */
    public static Locale getAndroidFormatterLocale() {
        IApplicationComponentAPI applicationAPI = ComponentAPIUtilKt.getApplicationComponentAPI();
        return applicationAPI != null ? applicationAPI.getFormatterLocale().getLocale() : Locale.getDefault();
    }

    /**
     * @return true when the context lays out from right to left
     */
    public static boolean isRightToLeft(@Nullable Context context) {
        // A null context counts as left to right.
        return context != null && context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * @return the locale the device is set to
     */
    public static PELocale getDeviceLocale() {
        // Reads the system resources, so an app-level locale override does not affect the result.
        // Index 0 is the first preferred locale.
        return new PELocale(Resources.getSystem().getConfiguration().getLocales().get(0));
    }

    /**
     * @return the app's resources in {@code locale}
     */
    public static Resources getLocalizedResources(Context context, PELocale locale) {
        // Works on a copy, so the context's own configuration is left unchanged.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale.getLocale());
        return context.createConfigurationContext(configuration).getResources();
    }

    /**
     * @return {@code context} showing {@code locale}, or the app's current locale when none is given
     */
    public static Context wrapContext(Context context, @Nullable PELocale locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        // Null falls back to getCurrentLocale(), not to the device locale.
        configuration.setLocale((locale != null ? locale : getCurrentLocale()).getLocale());
        return context.createConfigurationContext(configuration);
    }
}
