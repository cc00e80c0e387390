package epic.mychart.android.library.prelogin;

/**
 * An organization's server the app signs in to.
 */
public class WebServer {
    /** The server of the current session, null when none is selected */
    public static WebServer currentServer;

    private final String orgId;

    public WebServer(String orgId) {
        this.orgId = orgId;
    }

    public String getOrgId() {
        return orgId;
    }
}
