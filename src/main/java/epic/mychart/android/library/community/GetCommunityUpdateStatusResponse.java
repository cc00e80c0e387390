/*
 * Gson fills statuses from the JSON "Statuses" array. Being Serializable lets the whole response
 * ride in a broadcast bundle.
 */
package epic.mychart.android.library.community;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The server's answer about the user's linked organizations.
 */
public class GetCommunityUpdateStatusResponse implements Serializable {
    /**
     * The list starts empty, so it stays empty when the key is absent.
     */
    @SerializedName("Statuses")
    private ArrayList<CommunityUpdateStatus> statuses = new ArrayList<>();

    public List<CommunityUpdateStatus> getStatuses() {
        return statuses;
    }
}
