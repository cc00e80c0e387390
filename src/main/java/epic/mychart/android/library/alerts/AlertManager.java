package epic.mychart.android.library.alerts;

import android.content.Context;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;

import java.util.HashSet;
import java.util.Set;

import com.brivitra.patientengagement.authentication.login.models.MyChartPerson;

/**
 * The alerts shown for the people of the session: which people's alerts are to be loaded again.
 */
public final class AlertManager {
    /** Sent when a person's alerts are to be loaded again; extra ACCOUNT_ID */
    public static final String ACTION_ALERTS_REFRESHED = "epic.mychart.android.library.alerts.AlertManager#ACTION_ALERTS_REFRESHED";
    /**
     * There is one instance for the process. Its set is not synchronized, so calls are to stay on
     * one thread.
     */
    private static final AlertManager instance = new AlertManager();

    private final Set<String> refreshedAccounts = new HashSet<>();

    public static AlertManager getInstance() {
        return instance;
    }

    /** Forgets the alerts of the previous session. */
    public void clear() {
        refreshedAccounts.clear();
    }

    /** Has the person's alerts loaded again by the screens that show them. */
    public void refreshAlerts(Context context, @Nullable MyChartPerson person) {
        // A person with no account id has nothing to broadcast for and is skipped without notice.
        if (person == null || person.accountId == null) {
            return;
        }
        // Adding an account twice keeps it once. clear() is the only removal.
        refreshedAccounts.add(person.accountId);
        BroadcastManager.sendBroadcast(context, new android.content.Intent(ACTION_ALERTS_REFRESHED).putExtra("ACCOUNT_ID", person.accountId));
    }
}
