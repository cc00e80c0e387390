package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.Map;

import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.externalaccounts.shared.supportclasses.ExternalAccountCache;
import epic.mychart.android.library.general.AuditEvent;
import epic.mychart.android.library.general.AuditLogEntry;
import epic.mychart.android.library.general.PersonProvider;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.timer.SessionTimer;

/**
 * Starts what leaves the current screen: logout and idle timeout, the app's system settings and store page,
 * the two-step verification page; and sends audit entries.
 */
public final class IntentLauncher {
    /** What the login screen keeps of the last session: nothing, as it tells no reason the session ended. */
    public static final class LoginState {
        /** A new login has completed: nothing of the last session is left to forget. */
        public void reset() {
        }
    }

    public static final LoginState loginState = new LoginState();

    private IntentLauncher() {
    }

    /** Lets or keeps the system take screenshots of the activity's window. */
    public static void setScreenshotsEnabled(Activity activity, boolean enabled) {
        if (enabled) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /** Ends the session and opens the login screen in place of the app's screens. */
    public static void logout(Activity activity) {
        endSession(activity, MyChartManager.getIdleTimeoutActivityClassInternal());
    }

    /**
     * Ends the session that has been idle too long and opens the idle-timeout screen.
     *
     * @param showMessage whether the login screen is to say the session timed out; it has no such message
     */
    public static void handleIdleTimeout(Activity activity, boolean showMessage) {
        endSession(activity, MyChartManager.getIdleTimeoutActivityClassInternal());
    }

    private static void endSession(Activity activity, Class<? extends Activity> nextScreen) {
        SessionTimer.stop();
        PersonProvider.setInstance(null);
        WebServer.currentServer = null;
        ExternalAccountCache.clearAccounts(); // the signed-out patient's linked health accounts
        activity.startActivity(new Intent(activity, nextScreen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        activity.finish();
    }

    public static void sendAuditLog(AuditLogEntry entry) {
        postAudit(entry);
    }

    public static void logAuditEvent(AuditEvent event) {
        postAudit(event);
    }

    /** Posts the audit record (its fields as the JSON body) to the organization; nothing before login. */
    private static void postAudit(Object record) {
        PersonProvider user = PersonProvider.getInstance();
        if (user == null || WebServer.currentServer == null) {
            return;
        }
        WebService<String> service = new WebService<>(true);
        service.setUrl(MyChartManager.getUrlForWebServices() + "_2014/audit/log");
        service.setUser(user);
        service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
        for (Map.Entry<String, JsonElement> field : new Gson().toJsonTree(record).getAsJsonObject().entrySet()) {
            service.addParameter(field.getKey(), field.getValue().isJsonPrimitive() ? field.getValue().getAsString() : null);
        }
        service.run();
    }

    /** Opens the app's page in the system settings. */
    public static void openAppSettings(Context context) {
        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Opens the app's store page, to update it. */
    public static void launchPlayStoreForAppUpdate(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
    }

    /**
     * Opens the organization's two-step verification page, and runs onComplete when the user leaves it.
     *
     * @param isFromLogin true when shown during login, before the session's screens
     */
    public static void showTwoFactorWindow(Context context, boolean isFromLogin, @Nullable Runnable onComplete) {
        UserContext userContext = PersonProvider.getUserContext();
        if (userContext == null) {
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }
        Intent intent = ComponentActivity.makeIntent(context, MyChartWebViewFragment.newInstance(
                new MyChartWebArgs(userContext, null, "twofactor", null), null, null, MyChartWebViewFragment.ButtonStyle.CLOSE, false));
        if (onComplete != null) {
            Application application = (Application) context.getApplicationContext();
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityDestroyed(@NonNull Activity activity) {
                    if (activity instanceof ComponentActivity && activity.isFinishing()) {
                        application.unregisterActivityLifecycleCallbacks(this);
                        onComplete.run();
                    }
                }

                @Override
                public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {
                }

                @Override
                public void onActivityStarted(@NonNull Activity activity) {
                }

                @Override
                public void onActivityResumed(@NonNull Activity activity) {
                }

                @Override
                public void onActivityPaused(@NonNull Activity activity) {
                }

                @Override
                public void onActivityStopped(@NonNull Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
                }
            });
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
