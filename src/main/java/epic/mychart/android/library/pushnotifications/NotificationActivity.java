package epic.mychart.android.library.pushnotifications;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.core.content.IntentCompat;

import com.brivitra.patientengagement.core.deeplink.DeepLinkParam;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.firebase.messaging.RemoteMessage;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.prelogin.OrganizationIds;

/**
 * Where every notification tap lands. It opens what the notification stands for and closes: the tapped push
 * notification's deep link, a notification action's or a community update's link, the screen the
 * notification carries, or else the app.
 */
public class NotificationActivity extends Activity {
    /** The received push notification a tap intent carries (see NotificationIntents.fromRemoteMessage). */
    public static final String EXTRA_REMOTE_MESSAGE = "epic.mychart.android.library.pushnotifications.NotificationActivity#remotemessage";

    /**
     * These keys must match the ones used where the notification intents are built. EXTRA_ACTION
     * differs from PREFIX ("libraries"), so it cannot be derived from PREFIX.
     */
    private static final String PREFIX = "epic.mychart.android.library.utilities.NotificationUtil#";
    private static final String EXTRA_LAUNCH_INTENT = PREFIX + "launchintent";
    private static final String EXTRA_ACTION = "epic.mychart.android.libraries.utilities.NotificationUtil#action";
    private static final String EXTRA_ORG_ID = PREFIX + "orgid";
    private static final String EXTRA_WPR_ID = PREFIX + "wprid";
    private static final String EXTRA_DEEP_LINK_URL = PREFIX + "deeplinkurl";
    private static final String EXTRA_COMMUNITY_UPDATE = "H2GPPAsynNotifications";

    /**
     * @return the id of the saved organization {@code customerSuffix} (a push notification's customer id
     * after its last dash) names, case ignored; the suffix itself when no saved organization matches
     */
    public static String resolveOrgId(String customerSuffix) {
        // The first saved id that matches wins. If two saved ids differ only in case, their saved
        // order decides.
        for (String orgId : OrganizationIds.getAll()) {
            if (StringUtils.stringsMatch(orgId, customerSuffix, true)) {
                return orgId;
            }
        }
        return customerSuffix;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Intent launchIntent = IntentCompat.getParcelableExtra(intent, EXTRA_LAUNCH_INTENT, Intent.class);
        String orgId = intent.getStringExtra(EXTRA_ORG_ID);
        // The push notification is looked for inside the launch intent, not in the tap intent
        // itself.
        RemoteMessage remoteMessage = launchIntent == null ? null : IntentCompat.getParcelableExtra(launchIntent, EXTRA_REMOTE_MESSAGE, RemoteMessage.class);
        // The branches are checked in order and only one runs. For example, an intent carrying
        // both a launch intent and an action opens only the launch intent.
        if (remoteMessage != null) {
            DeepLinkManager.executeRemoteMessage(this, remoteMessage);
            openAppIfNotStarted();
        } else if (launchIntent != null) {
            startActivity(launchIntent);
        } else if (intent.hasExtra(EXTRA_ACTION)) {
            openLink(intent.getStringExtra(EXTRA_ACTION), orgId, null);
        } else if (intent.getBooleanExtra(EXTRA_COMMUNITY_UPDATE, false)) {
            openLink(intent.getStringExtra(EXTRA_DEEP_LINK_URL), orgId, intent.getStringExtra(EXTRA_WPR_ID));
        } else {
            openApp();
        }
        // The activity finishes in every branch, so it never stays on screen.
        finish();
    }

    private void openLink(String url, @Nullable String orgId, @Nullable String wprId) {
        Map<DeepLinkParam, Serializable> params = new EnumMap<>(DeepLinkParam.class);
        // Null or empty ids are left out of the parameters rather than passed as empty values.
        if (!StringUtils.isNullOrEmpty(orgId)) {
            params.put(DeepLinkParam.OrgId, orgId);
        }
        if (!StringUtils.isNullOrEmpty(wprId)) {
            params.put(DeepLinkParam.WprId, wprId);
        }
        DeepLinkManager.executeUrlWithOptions(this, url, params, new HashSet<>());
        openAppIfNotStarted();
    }

    /** A link given before the app has started waits for its start, so start it. */
    private void openAppIfNotStarted() {
        // Once startup is complete, the link is handled by the running app, so the app is not
        // launched again.
        if (!MyChartManager.isStartupComplete()) {
            openApp();
        }
    }

    private void openApp() {
        Intent launch = MyChartManager.getLaunchIntent(this);
        if (launch != null) {
            startActivity(launch);
        }
    }
}
