package epic.mychart.android.library.general;

import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.general.theme.BrandedTheme;
import epic.mychart.android.library.prelogin.WebServer;

/**
 * The theme of the organization in use.
 */
public final class ThemeProvider {
    private ThemeProvider() {
    }

    /**
     * @return the legacy theme loaded for the current server; before one is loaded, a theme of the app's own colours
     */
    public static IPETheme getCurrentTheme() {
        // With no current server, or one whose legacy theme is not loaded yet, every colour comes
        // from the app's own resources.
        WebServer server = WebServer.currentServer;
        BrandedTheme theme = server == null ? null : server.getLegacyTheme();
        return theme != null ? theme : new BrandedTheme(null, null, null, false, null);
    }
}
