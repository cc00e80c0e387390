/*
 * Holds one linked organization's change as Gson reads it from the server's JSON: its id, name,
 * message and status code. It is Serializable so it can travel inside the response that
 * CommunityUpdateManager puts in its broadcast bundle.
 */
package epic.mychart.android.library.community;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * How one linked organization (community) changed: 1 added, -1 removed, 0 unchanged.
 */
public class CommunityUpdateStatus implements Serializable {
    @SerializedName("Id")
    private String id;
    @SerializedName("Name")
    private String name;
    @SerializedName("Message")
    private String message;
    @SerializedName("Status")
    private int status;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }

    public int getStatus() {
        return status;
    }
}
