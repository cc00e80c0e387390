package epic.mychart.android.library.api.interfaces.listeners;

/**
 * Told when the session has been idle for its timeout.
 */
public interface IWPOnIdleTimeoutListener {
    /**
     * This is called when the idle timeout is reached, before its handling is complete.
     */
    void onIdleTimeout();

    /** Called after onIdleTimeout has been handled. */
    void onIdleTimeoutComplete();
}
