package epic.mychart.android.library.community;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import epic.mychart.android.library.general.PersonProvider;
import epic.mychart.android.library.prelogin.WebServer;

/**
 * Asks the organization's server how the user's linked organizations (communities) changed, and keeps which
 * changes were already told: status 0 while an update runs, -1 when none does.
 */
public final class CommunityUpdateManager {
    /**
     * Receivers match this exact string, so it keeps its "CommunityUtil#" form.
     */
    public static final String ACTION_COMMUNITY_DATA_UPDATING = "epic.mychart.android.library.broadcast.CommunityUtil#ACTION_COMMUNITY_DATA_UPDATING";
    private static final CommunityUpdateManager instance = new CommunityUpdateManager();

    /**
     * Ids of changes already told; it grows until reset().
     */
    private final Set<String> processed = new HashSet<>();
    /**
     * -1 from the start: no update runs until a caller sets 0.
     */
    private int status = -1;

    public static CommunityUpdateManager getInstance() {
        return instance;
    }

    public void setStatus(Context context, int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    /** The code of the last update's outcome; nothing in the app reads it, so it is not kept. */
    public void setStatusCode(String statusCode) {
    }

    /** Forgets the changes already told. */
    public void reset() {
        processed.clear();
    }

    public boolean isProcessed(String id) {
        return processed.contains(id);
    }

    public void setProcessed(List<String> ids) {
        // A set, so ids told twice are kept once.
        processed.addAll(ids);
    }

    /**
     * Gets the update status from the server and broadcasts it (ACTION_COMMUNITY_DATA_UPDATING, a bundle with
     * the outcome and the response); nothing without a session.
     */
    public static void checkForUpdates(Context context) {
        PersonProvider user = PersonProvider.getInstance();
        // The user and the current server are both needed for the credentials and the URL; without
        // them no broadcast is sent either, so receivers hear nothing.
        if (user == null || WebServer.currentServer == null) {
            return;
        }
        WebService<GetCommunityUpdateStatusResponse> service = new WebService<>(true);
        service.setUrl(WebServer.currentServer.getUrl() + "_2019/community/updatestatus");
        service.setUser(user);
        service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
        service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, GetCommunityUpdateStatusResponse.class));
        // A null body counts as a failure: the bundle then holds false and no response.
        service.setOnCompleteListener(response -> broadcast(context, response != null, response));
        // An error broadcasts the same shape as a failed answer, so receivers handle one case.
        service.setOnErrorListener(error -> broadcast(context, false, null));
        service.run();
    }

    private static void broadcast(Context context, boolean succeeded, GetCommunityUpdateStatusResponse response) {
        Bundle result = new Bundle();
        result.putBoolean("CommunityUtil#BUNDLE_EXTRA_COMMUNITY_UPDATE_STATUS", succeeded);
        // The response and its statuses are Serializable so they fit in the bundle; null is stored
        // as is.
        result.putSerializable("CommunityUtil#BUNDLE_EXTRA_COMMUNITY_UPDATE_RESPONSE", response);
        BroadcastManager.sendBroadcast(context, new Intent(ACTION_COMMUNITY_DATA_UPDATING).putExtra("CommunityUtil#EXTRA_COMMUNITY_DATA_UPDATE_RESULT", result));
    }
}
