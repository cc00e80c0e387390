package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.CommunityDataSourceRefreshView;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import epic.mychart.android.library.R;
import epic.mychart.android.library.community.CommunityUpdateManager;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.PersonProvider;

/**
 * The current patient's linked organizations (communities), kept in a preferences file named by the patient's
 * id: each organization's provider name under its id, and whether its update is still awaited under id#updating.
 */
public final class CommunityUtil {
    public static final String ACTION_COMMUNITY_REFRESH_INFO = "epic.mychart.android.library.broadcast.CommunityUtil#ACTION_COMMUNITY_REFRESH_INFO";
    private static final String UPDATING = "#updating";

    private CommunityUtil() {
    }

    @Nullable
    public static String getCurrentPatientId() {
        return PersonProvider.getCurrentPerson() != null ? PersonProvider.getCurrentPerson().accountId : null;
    }

    @Nullable
    private static SharedPreferences store(Context context) {
        String patientId = getCurrentPatientId();
        return patientId == null ? null : context.getSharedPreferences(patientId, Context.MODE_PRIVATE);
    }

    /** @return the ids of the organizations whose update is still awaited */
    public static List<String> getCommunityIds(Context context) {
        List<String> ids = new ArrayList<>();
        SharedPreferences store = store(context);
        if (store != null) {
            for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
                if (entry.getKey().endsWith(UPDATING) && Boolean.TRUE.equals(entry.getValue())) {
                    ids.add(entry.getKey().substring(0, entry.getKey().length() - UPDATING.length()));
                }
            }
        }
        return ids;
    }

    /**
     * @param updating     true while the organization's update is awaited
     * @param providerName the organization's provider name
     */
    public static void setCommunityStatus(Context context, Boolean updating, String id, String providerName) {
        SharedPreferences store = store(context);
        if (store != null) {
            store.edit().putBoolean(id + UPDATING, updating).putString(id, providerName).apply();
        }
    }

    public static CommunityDataSourceRefreshView.RefreshState getRefreshState() {
        return CommunityUpdateManager.getInstance().getStatus() == 0 ? CommunityDataSourceRefreshView.RefreshState.REFRESHING
                : CommunityDataSourceRefreshView.RefreshState.DONE;
    }

    /** Tells the screens showing the linked organizations the result of an update pass. */
    public static void sendRefreshInfo(Context context, CommunityDataSourceRefreshView.CommunityDataRefreshInfo info) {
        BroadcastManager.sendBroadcast(context, new Intent(ACTION_COMMUNITY_REFRESH_INFO).putExtra("info", info));
    }

    /** @return true when the server lets the person whose record is shown link organizations (security point COMMUNITY) */
    public static boolean isCommunityEnabled() {
        return PersonProvider.hasSecurityPoint("COMMUNITY", PersonProvider.getCurrentPerson());
    }

    /** @return true when the person whose record is shown has linked organizations */
    public static boolean hasCommunityAccounts() {
        SharedPreferences store = store(MyChartManager.applicationContext);
        if (store != null) {
            for (String key : store.getAll().keySet()) {
                if (!key.endsWith(UPDATING)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** @return the organization's page that manages the linked organizations, opened for the given purpose */
    @Nullable
    public static Intent makeCommunityUpdateIntent(Context context, IH2GManageMyAccountComponentAPI.CommunityUpdateContext updateContext) {
        PatientContext patientContext = PersonProvider.getPatientContext();
        if (patientContext == null) {
            return null;
        }
        return ComponentActivity.makeIntent(context, MyChartWebViewFragment.newInstance(new MyChartWebArgs(patientContext, patientContext,
                "community/manage", Collections.singletonList(new Parameter("context", String.valueOf(updateContext.getValue())))),
                null, null, MyChartWebViewFragment.ButtonStyle.CLOSE, false));
    }

    /** Tells the user in the app which organizations were linked and unlinked (comma-separated names). */
    public static void notifyCommunityChanges(Context context, String added, String removed) {
        if (!added.isEmpty() || !removed.isEmpty()) {
            Toast.makeText(context, context.getString(R.string.wp_community_changes, added, removed), Toast.LENGTH_LONG).show();
        }
    }
}
