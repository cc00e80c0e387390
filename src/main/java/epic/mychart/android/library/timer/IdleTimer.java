package epic.mychart.android.library.timer;

import androidx.annotation.Nullable;

import epic.mychart.android.library.api.interfaces.listeners.IWPOnIdleTimeoutListener;

/**
 * The idle listener of the screens shown while no session timer runs (before login); no timeout applies there.
 */
public final class IdleTimer {
    /**
     * This holds no state. Unlike SessionTimer, it drops any listener handed to it.
     */
    private IdleTimer() {
    }

    /** No timeout applies before login, so the listener is never called and not kept. */
    public static void setIdleTimeoutListener(@Nullable IWPOnIdleTimeoutListener idleTimeoutListener) {
    }
}
