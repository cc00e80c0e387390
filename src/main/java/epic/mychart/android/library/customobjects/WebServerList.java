package epic.mychart.android.library.customobjects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import epic.mychart.android.library.prelogin.WebServer;

/**
 * The phonebook: the organizations the app can sign in to.
 */
public class WebServerList {
    /**
     * Gson fills this from the Organizations key; a missing key leaves the empty list.
     */
    @SerializedName("Organizations")
    private ArrayList<WebServer> servers = new ArrayList<>();

    public ArrayList<WebServer> getServers() {
        return servers;
    }
}
