/*
 * The host side of a run (tests and the start command only): starts the organization's web server stand-in with
 * every handler the app reaches, and points the app at it through the app's own settings, the way a user does on
 * the settings screen (MyChartPreferencesActivity: custom server switch and address) — never by rewriting URLs.
 */
package com.brivitra.patientengagement.stubs.host;

import android.content.Context;

import com.brivitra.patientengagement.stubs.googlefit.ShadowGoogleSignIn;
import com.brivitra.patientengagement.stubs.server.AppointmentHandler;
import com.brivitra.patientengagement.stubs.server.ExternalAccountHandler;
import com.brivitra.patientengagement.stubs.server.FacadeHandler;
import com.brivitra.patientengagement.stubs.server.FeedHandler;
import com.brivitra.patientengagement.stubs.server.FlowsheetHandler;
import com.brivitra.patientengagement.stubs.server.GoogleFitHandler;
import com.brivitra.patientengagement.stubs.server.LoginHandler;
import com.brivitra.patientengagement.stubs.server.MenuHandler;
import com.brivitra.patientengagement.stubs.server.OrgTermsHandler;
import com.brivitra.patientengagement.stubs.server.PhonebookHandler;
import com.brivitra.patientengagement.stubs.server.PushHandler;
import com.brivitra.patientengagement.stubs.server.TestServer;
import com.brivitra.patientengagement.stubs.server.VideoHandler;
import com.brivitra.patientengagement.stubs.server.WebSessionHandler;

import java.io.IOException;

import epic.mychart.android.library.R;
import epic.mychart.android.library.externalaccounts.googlefit.GoogleFitApiClient;
import epic.mychart.android.library.utilities.Preferences;

public final class PortalHost {
    private PortalHost() {
    }

    /** @return the organization's server stand-in, started on a free port of this machine */
    public static TestServer startServer() throws IOException {
        ExternalAccountHandler externalAccounts = new ExternalAccountHandler();
        TestServer server = new TestServer(new LoginHandler(), new PhonebookHandler(), new WebSessionHandler(),
                new VideoHandler(), new FacadeHandler(), new OrgTermsHandler(), new MenuHandler(), new FeedHandler(),
                new PushHandler(), new AppointmentHandler(), externalAccounts, new GoogleFitHandler(),
                new FlowsheetHandler(externalAccounts));
        server.start();
        return server;
    }

    /**
     * The app's server settings: its phonebook (and so the organization) and Google's web API on the stand-in; and the
     * device's Google account, the seed's "google" "deviceAccount".
     */
    public static void useServer(Context context, TestServer server) {
        Preferences.putBoolean(context.getString(R.string.wp_key_preferences_custom_server_switch), true);
        Preferences.putString(context.getString(R.string.wp_key_preferences_custom_server), server.getOrganizationUrl() + "phonebook");
        Preferences.putString(GoogleFitApiClient.BASE_URL_KEY, server.getOrganizationUrl() + GoogleFitHandler.PATH);
        ShadowGoogleSignIn.setDeviceAccount(server.getState().getSeedSection("google").get("deviceAccount").getAsString());
    }
}
