package epic.mychart.android.library.api.interfaces;

/**
 * A person of the session as the app's host sees it.
 */
public interface IWPPerson {
    /**
     * This id identifies the person to the host, for example in shouldExecuteDeepLink.
     */
    String getAccountId();
}
