/*
 * Loads an organization's legacy theme over the network and turns it into a BrandedTheme, and also
 * writes such a theme to a JSON string and reads it back. loadLegacyTheme builds the URL and runs
 * a JSON WebService. On success it converts the response with toTheme, stores the result on the
 * WebServer when the entry is one, then calls the listener; on error the listener gets null.
 * toCacheString and fromCacheString share one Gson instance and the ThemeData shape, so a string
 * written by one reads back through the other, keeping only the name and one colour table.
 */
package epic.mychart.android.library.general.theme;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.theme.models.ThemeColors;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

import epic.mychart.android.library.prelogin.WebServer;

/**
 * An organization's legacy theme: loaded from {@code <server url>theme}, kept on its WebServer, and cached as a
 * JSON string.
 */
public final class LegacyThemeUtil {
    /** The theme as the server sends it and the cache keeps it. */
    private static final class ThemeData {
        /**
         * These JSON keys are used both for the server response and for the cache string, so
         * changing them also changes what fromCacheString can read.
         */
        @SerializedName("Name")
        String name;
        @SerializedName("ThemeColors")
        ThemeColors themeColors;
    }

    private static final Gson gson = new Gson();

    private LegacyThemeUtil() {
    }

    /**
     * Loads the theme of {@code webServer} (of the custom server when that is enabled and set) and hands it to
     * {@code listener}, or null when it could not be loaded.
     */
    public static void loadLegacyTheme(IPEPhonebookEntry webServer, boolean customServerEnabled, @Nullable String customServerUrl,
                                       IAuthenticationComponentHostingApplication.IThemeListener listener) {
        // The custom URL is used only when it is enabled and not null or blank; otherwise the
        // phonebook entry's own URL is used.
        String baseUrl = customServerEnabled && !StringUtils.isNullOrWhiteSpace(customServerUrl) ? customServerUrl : webServer.getUrl();
        // Without the slash, "theme" would be glued onto the last path segment instead of added as
        // a new one.
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }
        WebService<ThemeData> service = new WebService<>(false);
        service.setUrl(baseUrl + "theme");
        service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, ThemeData.class));
        // The theme is stored on the WebServer before the listener runs, so a listener reading
        // that server's legacy theme already sees it. A null response becomes a null theme, which
        // is stored and passed on too.
        service.setOnCompleteListener(data -> {
            BrandedTheme theme = toTheme(data);
            if (webServer instanceof WebServer) {
                ((WebServer) webServer).setLegacyTheme(theme);
            }
            listener.onThemeLoaded(theme);
        });
        // Every error reports null, the same as an empty response, so the listener cannot tell a
        // failure from a missing theme.
        service.setOnErrorListener(error -> listener.onThemeLoaded(null));
        service.run();
    }

    @Nullable
    public static IPETheme fromCacheString(@Nullable String cacheString) {
        if (StringUtils.isNullOrWhiteSpace(cacheString)) {
            return null;
        }
        try {
            // Malformed JSON gives null instead of throwing, and a null parse result is turned
            // into null by toTheme.
            return toTheme(gson.fromJson(cacheString, ThemeData.class));
        } catch (JsonParseException e) {
            return null;
        }
    }

    @Nullable
    public static String toCacheString(@Nullable IPETheme theme) {
        // Only a BrandedTheme can be cached, because the colour tables are read from it.
        if (!(theme instanceof BrandedTheme)) {
            return null;
        }
        ThemeData data = new ThemeData();
        data.name = theme.currentThemeName();
        // Only the first ThemeColors table is kept, and the legacy theme the BrandedTheme falls
        // back on is not saved.
        List<?> colorsList = ((BrandedTheme) theme).getColorsList();
        if (colorsList != null) {
            for (Object table : colorsList) {
                if (table instanceof ThemeColors) {
                    data.themeColors = (ThemeColors) table;
                    break;
                }
            }
        }
        return gson.toJson(data);
    }

    @Nullable
    private static BrandedTheme toTheme(@Nullable ThemeData data) {
        if (data == null) {
            return null;
        }
        // With no colours the list is null and no legacy theme is passed, so every colour falls
        // back to the app's own.
        List<ThemeColors> colors = data.themeColors == null ? null : Collections.singletonList(data.themeColors);
        return new BrandedTheme(data.name, colors, null, false, null);
    }
}
