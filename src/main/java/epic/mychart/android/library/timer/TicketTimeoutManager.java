package epic.mychart.android.library.timer;

/**
 * How long the session's ticket stays valid, as the organization's server sets it at login.
 */
public final class TicketTimeoutManager {
    private static int ticketTimeoutMinutes;

    private TicketTimeoutManager() {
    }

    public static void setTicketTimeout(int minutes) {
        ticketTimeoutMinutes = minutes;
    }
}
