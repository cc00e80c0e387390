package epic.mychart.android.library.utilities;

import android.content.Context;

import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;

import epic.mychart.android.library.prelogin.WebServer;

/**
 * The organization the user picked to sign in to, kept across starts.
 */
public final class ServerPreferenceHelper {
    private ServerPreferenceHelper() {
    }

    /**
     * Makes the saved organization the current server.
     *
     * @return true when an organization was saved and is still in the organization list
     */
    public static Boolean load(Context context) {
        WebServer server = WebServer.loadCurrentServer(context);
        if (server != null) {
            // When nothing is saved, the current server is left as it was.
            WebServer.currentServer = server;
        }
        return server != null;
    }

    /**
     * Saves {@code phonebookEntry} as the organization to sign in to, the one the login screen picks.
     */
    public static void save(Context context, IPEPhonebookEntry phonebookEntry) {
        if (phonebookEntry instanceof WebServer) {
            // Entries of any other type are ignored and nothing is saved.
            WebServer.preLoginServer = (WebServer) phonebookEntry;
            // Saving the org id lets the choice outlast a restart.
            AppPreferences.saveLastOrgId(((WebServer) phonebookEntry).getOrgId());
        }
    }
}
