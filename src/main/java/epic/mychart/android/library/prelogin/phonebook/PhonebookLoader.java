package epic.mychart.android.library.prelogin.phonebook;

import android.app.Application;
import android.content.Context;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.CustomObjectError;
import epic.mychart.android.library.customobjects.WebServerList;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.Preferences;

/**
 * Loads the phonebook (the organization list) from the address in the custom server setting, when that
 * setting names a phonebook, and keeps the last one loaded.
 */
public final class PhonebookLoader {
    /** Told the result of a load. */
    public interface Listener {
        /**
         * @param hasData    true when the list holds an organization
         * @param didSucceed true when the list came from the server
         */
        void onSuccess(WebServerList list, boolean hasData, boolean didSucceed);

        void onError(CustomObjectError error);
    }

    /**
     * This is set by initialize. refreshPhonebook passes it, so it must be set before any refresh.
     */
    private static Context applicationContext;
    @Nullable
    private static WebServerList cachedPhonebook;

    private PhonebookLoader() {
    }

    public static void initialize(Application application) {
        applicationContext = application.getApplicationContext();
    }

    @Nullable
    public static WebServerList getCachedPhonebook() {
        return cachedPhonebook;
    }

    /** Loads the phonebook again, keeping it for {@link #getCachedPhonebook}. */
    public static void refreshPhonebook() {
        // No listener is passed: the result reaches callers only through getCachedPhonebook, and
        // errors go nowhere.
        loadPhonebook(applicationContext, null);
    }

    public static void loadPhonebook(Context context, @Nullable Listener listener) {
        load(context, listener);
    }

    /**
     * Loads the organizations that sign in through the central login server: those of the phonebook with the
     * central feature.
     *
     * @param refresh true to load the phonebook again rather than use the one kept
     */
    public static void loadMyChartCentralPhonebook(Context context, Listener listener, boolean refresh) {
        if (!refresh && cachedPhonebook != null) {
            // From the kept phonebook, hasData and didSucceed are both passed true, whatever the
            // filtered list holds.
            listener.onSuccess(centralOnly(cachedPhonebook), true, true);
            return;
        }
        load(context, new Listener() {
            @Override
            public void onSuccess(WebServerList list, boolean hasData, boolean didSucceed) {
                WebServerList central = centralOnly(list);
                // hasData describes the filtered list, so it is false when the phonebook has
                // organizations but none with the central feature.
                listener.onSuccess(central, !central.getServers().isEmpty(), didSucceed);
            }

            @Override
            public void onError(CustomObjectError error) {
                listener.onError(error);
            }
        });
    }

    private static WebServerList centralOnly(WebServerList list) {
        // A new list is built on each call, so the kept phonebook is never narrowed.
        WebServerList central = new WebServerList();
        for (WebServer server : list.getServers()) {
            if (server.isFeatureAvailable(SupportedFeature.MYCHART_CENTRAL)) {
                central.getServers().add(server);
            }
        }
        return central;
    }

    private static void load(Context context, @Nullable Listener listener) {
        if (WebServer.getCustomServerType() != WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK) {
            // No organization list is configured.
            if (listener != null) {
                // This is reported as an empty success, not through onError. cachedPhonebook keeps
                // whatever it held.
                listener.onSuccess(new WebServerList(), false, false);
            }
            return;
        }
        // The call is made without a user, since no organization is picked or signed in yet.
        WebService<WebServerList> service = new WebService<>(false);
        service.setUrl(Preferences.getString(context.getString(R.string.wp_key_preferences_custom_server)));
        service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, WebServerList.class));
        service.setOnCompleteListener(list -> {
            // A null body is stored as an empty list, so the cache and listeners never see null.
            WebServerList phonebook = list == null ? new WebServerList() : list;
            cachedPhonebook = phonebook;
            if (listener != null) {
                listener.onSuccess(phonebook, !phonebook.getServers().isEmpty(), true);
            }
        });
        // A failed load leaves the previously kept phonebook in place.
        service.setOnErrorListener(error -> {
            if (listener != null) {
                listener.onError(new CustomObjectError(error));
            }
        });
        service.run();
    }
}
