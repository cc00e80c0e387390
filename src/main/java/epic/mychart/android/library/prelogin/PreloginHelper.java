package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;

import java.util.Map;
import java.util.function.Consumer;

import epic.mychart.android.library.accountsettings.PushNotificationRegistrationHelper;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.general.DeepLinkRequest;
import epic.mychart.android.library.general.PersonProvider;
import epic.mychart.android.library.utilities.AppPreferences;

/**
 * The steps around a login: the organization picked before it, what a completed login sets up, the screen
 * opened after it, and the organization's terms and account calls made from the onboarding.
 */
public final class PreloginHelper {
    /** A deep link a sign-up asked to open once the new account has logged in */
    @Nullable
    private static String postSignupDeepLink;

    private PreloginHelper() {
    }

    /** Makes the organization the session's server and remembers it as the last one used. */
    public static void initializeWebServer(Context context, WebServer webServer) {
        // Sets the static server that getCurrentServer, isCurrentOrganization and
        // loadCustomStrings read, so this must run before those calls.
        WebServer.currentServer = webServer;
        AppPreferences.saveLastOrgId(webServer.getOrgId());
        AppPreferences.saveWebService(webServer.getOrgId());
    }

    /** Makes the user's context in the organization the current one. */
    public static void applyPersonProvider(WebServer webServer, PersonProvider personProvider) {
        ContextProvider.getInstance().getUserContext(webServer, personProvider);
    }

    /** Forgets the organization picked on the login screen, now that the login has completed. */
    public static void clearPreLoginState() {
        WebServer.preLoginServer = null;
    }

    /** The organization's affiliate branding is its theme (WebServer.getTheme), which its screens already use. */
    public static void showAffiliateBranding() {
    }

    /**
     * Only one link is kept. A second call replaces the first, and null clears it.
     * handleLoginCompleted reads it once and then clears it.
     */
    public static void pendPostSignupDeepLink(Context context, @Nullable String deepLinkURL) {
        postSignupDeepLink = deepLinkURL;
    }

    /** Loads the organization's own texts from its server into the session's organization, then hands completion null. */
    public static void loadCustomStrings(@Nullable Consumer<Object> completion) {
        // The server is read once here, so the texts land on the organization that was current at
        // the call, even if currentServer changes before the answer comes.
        WebServer server = WebServer.currentServer;
        CustomStrings.setOrgId(server != null ? server.getOrgId() : null);
        WebService<Map> service = orgService("_2023/CustomStrings/Get", Map.class);
        // On success and on error alike, completion receives null. Callers learn only that the
        // load ended, not whether it worked.
        service.setOnCompleteListener(strings -> {
            // A null answer keeps any texts already set on the server.
            if (server != null && strings != null) {
                server.setCustomStrings(strings);
            }
            if (completion != null) {
                completion.accept(null);
            }
        });
        service.setOnErrorListener(error -> {
            if (completion != null) {
                completion.accept(null);
            }
        });
        service.run();
    }

    public static void performLoadingBrandingTasks(Context context) {
        // No completion is passed, so nothing is told when the load ends or fails.
        loadCustomStrings(null);
    }

    /** Registers this device for the organization's push notifications. */
    public static void performAsyncLoginTasks(Context context) {
        PushNotificationRegistrationHelper.registerForPushNotifications(context, false, null);
    }

    /**
     * Opens the screen after the login: the main screen, or the link a sign-up left for it; then the link that
     * waited for the login.
     *
     * @return true, the screen was opened
     */
    public static boolean handleLoginCompleted(Context context, boolean showTruncationMessage) {
        // The link is consumed and cleared before the activity starts, so a later login does not
        // open it again.
        Intent intent = postSignupDeepLink == null ? MyChartManager.getMainActivityIntentInternal(context)
                : MyChartManager.getMainActivityIntentInternal(context, (IDeepLink) new DeepLinkRequest(postSignupDeepLink));
        postSignupDeepLink = null;
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not
        // an Activity, such as the application context.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        // A link that waited for the login (a tapped push notification, a link from outside) opens over it now.
        DeepLinkManager.Companion.executePendingDeepLink(context);
        return true;
    }

    /** Gets the organization's terms and conditions text for the signed-in user. */
    public static void getOrgTermsConditions(boolean forceReload, IOnboardingComponentAPI.IOnGetOrgTermsConditionsListener listener) {
        WebService<String> service = orgService("_2023/OrgTerms/Get", String.class);
        // A null body counts as a failure, so the listener always gets exactly one of onSucceeded
        // or onFailed.
        service.setOnCompleteListener(terms -> {
            if (terms != null) {
                listener.onSucceeded(terms);
            } else {
                listener.onFailed();
            }
        });
        service.setOnErrorListener(error -> listener.onFailed());
        service.run();
    }

    public static void acceptOrgTermsConditions(IOnboardingComponentAPI.IOnAcceptOrgTermsConditionsListener listener) {
        WebService<String> service = orgService("_2023/OrgTerms/Accept", String.class);
        // Any answer, null included, counts as success. Only the error listener reports failure.
        service.setOnCompleteListener(result -> listener.onSucceeded());
        service.setOnErrorListener(error -> listener.onFailed());
        service.run();
    }

    /** Deactivates the signed-in user's account (the user declined the organization's terms). */
    public static void deactivateAccount(IOnboardingComponentAPI.IOnDeactivateAccountListener listener) {
        WebService<String> service = orgService("_2023/Account/Deactivate", String.class);
        service.setOnCompleteListener(result -> listener.onSucceeded());
        service.setOnErrorListener(error -> listener.onFailed());
        service.run();
    }

    /**
     * Shared setup for the organization calls: an authenticated JSON call for the current person.
     * The path is appended to the web services base URL with nothing in between, so the base must
     * end with its separator.
     */
    private static <T> WebService<T> orgService(String path, Class<T> responseClass) {
        WebService<T> service = new WebService<>(true);
        service.setUrl(MyChartManager.getUrlForWebServices() + path);
        service.setUser(PersonProvider.getInstance());
        service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
        service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, responseClass));
        return service;
    }
}
