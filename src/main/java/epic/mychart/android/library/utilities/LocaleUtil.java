package epic.mychart.android.library.utilities;

import android.text.format.DateFormat;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import com.brivitra.patientengagement.core.locales.LocaleSettings;
import com.brivitra.patientengagement.core.locales.PELocale;

import java.util.Locale;

import epic.mychart.android.library.prelogin.WebServer;

/**
 * The locales the app uses: the one it shows (the app's own language setting, else the device's), and the
 * server's locale from the login of the current organization.
 */
public final class LocaleUtil {
    private LocaleUtil() {
    }

    /**
     * @return the language the user picked for this app, or null when it follows the device
     */
    @Nullable
    public static PELocale getCurrentLocaleOverride() {
        LocaleListCompat locales = AppCompatDelegate.getApplicationLocales();
        return locales.isEmpty() ? null : new PELocale(locales.get(0));
    }

    public static PELocale getCurrentPELocale() {
        PELocale override = getCurrentLocaleOverride();
        return override != null ? override : new PELocale(Locale.getDefault());
    }

    /** The locale dates and numbers are formatted in: the one the app shows. */
    public static PELocale getFormatterLocale() {
        return getCurrentPELocale();
    }

    @Nullable
    public static PELocale getServerLocale() {
        WebServer server = WebServer.currentServer;
        return server == null ? null : server.getServerLocale();
    }

    /** Amounts are in the server's currency, so they are formatted in the server's locale when known. */
    public static PELocale getCurrencyFormatterLocale() {
        PELocale serverLocale = getServerLocale();
        return serverLocale != null ? serverLocale : getFormatterLocale();
    }

    /** The locale sent with the server's commands: the one the app shows. */
    public static PELocale getCommandLocale() {
        return getCurrentPELocale();
    }

    /**
     * @return the locale settings of the current organization, or null when none is selected
     */
    @Nullable
    public static LocaleSettings getCurrentLocaleSettingsForDebug() {
        WebServer server = WebServer.currentServer;
        if (server == null) {
            return null;
        }
        return new LocaleSettings(server.getServerLocale(), server.getDefaultLocale(), server.getLocales(), getCurrentPELocale());
    }

    /**
     * @return true when the formatter locale writes the month before the weekday in a full date
     */
    public static boolean isOrderMonthWeekday() {
        String pattern = DateFormat.getBestDateTimePattern(getFormatterLocale().getLocale(), "EEEEMMMMd");
        int month = pattern.indexOf('M') >= 0 ? pattern.indexOf('M') : pattern.indexOf('L');
        int weekday = pattern.indexOf('E') >= 0 ? pattern.indexOf('E') : pattern.indexOf('c');
        return month >= 0 && weekday >= 0 && month < weekday;
    }
}
