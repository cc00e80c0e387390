package epic.mychart.android.library.timer;

/**
 * How long the session's ticket stays valid, as the organization's server sets it at login.
 */
public final class TicketTimeoutManager {
    /**
     * This holds nothing; the lifetime the server sends is dropped.
     */
    private TicketTimeoutManager() {
    }

    /** Nothing in the app reads the ticket's lifetime, so it is not kept. */
    public static void setTicketTimeout(int minutes) {
    }
}
