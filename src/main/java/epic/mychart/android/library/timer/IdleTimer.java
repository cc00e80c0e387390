package epic.mychart.android.library.timer;

import androidx.annotation.Nullable;

import epic.mychart.android.library.api.interfaces.listeners.IWPOnIdleTimeoutListener;

/**
 * The idle listener of the screens shown while no session timer runs (before login); no timeout applies there.
 */
public final class IdleTimer {
    @Nullable
    private static IWPOnIdleTimeoutListener listener;

    private IdleTimer() {
    }

    public static void setIdleTimeoutListener(@Nullable IWPOnIdleTimeoutListener idleTimeoutListener) {
        listener = idleTimeoutListener;
    }
}
