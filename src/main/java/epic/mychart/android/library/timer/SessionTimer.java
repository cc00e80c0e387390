package epic.mychart.android.library.timer;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import epic.mychart.android.library.api.interfaces.listeners.IWPOnIdleTimeoutListener;

/**
 * Ends the signed-in session after the organization's idle time (DeviceTimeoutManager): started at login,
 * reset on use, stopped at logout. While the app is paused nothing fires; the time still counts, and an
 * expired session times out as soon as a screen sets its listener again.
 */
public final class SessionTimer {
    /**
     * The main looper makes the timeout listener run on the UI thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * This is a single shared instance so that removeCallbacks finds the posted timeout.
     */
    private static final Runnable timeout = SessionTimer::fire;
    @Nullable
    private static IWPOnIdleTimeoutListener listener;
    private static boolean running;
    /**
     * This is measured on elapsedRealtime, which counts deep sleep and ignores wall-clock changes.
     */
    private static long deadline;

    private SessionTimer() {
    }

    public static void initialize(Application application) {
        // Any timer left from an earlier session is stopped.
        stop();
    }

    /** Starts counting the idle time; does nothing when the organization sets none. */
    public static void start() {
        int minutes = DeviceTimeoutManager.getDeviceTimeoutMinutes();
        if (minutes <= 0) {
            return;
        }
        running = true;
        // The arithmetic is in long to avoid int overflow. For example, 15 minutes gives now +
        // 900000 ms.
        deadline = SystemClock.elapsedRealtime() + minutes * 60_000L;
        schedule();
    }

    /** Counts the idle time again from now. */
    public static void reset() {
        if (running) {
            start();
        }
    }

    public static void stop() {
        running = false;
        handler.removeCallbacks(timeout);
    }

    /**
     * Unlike stop, this keeps running and the deadline, so setting a listener later reschedules
     * the timeout.
     */
    public static void pause() {
        handler.removeCallbacks(timeout);
    }

    public static boolean isRunning() {
        return running;
    }

    public static void setIdleTimeoutListener(@Nullable IWPOnIdleTimeoutListener idleTimeoutListener) {
        listener = idleTimeoutListener;
        if (running) {
            schedule();
        }
    }

    private static void schedule() {
        handler.removeCallbacks(timeout);
        // A deadline already past gives a delay of 0, so the timeout fires at once.
        handler.postDelayed(timeout, Math.max(0, deadline - SystemClock.elapsedRealtime()));
    }

    private static void fire() {
        // The timer is stopped before the listener runs, so the listener may start it again.
        stop();
        if (listener != null) {
            listener.onIdleTimeout();
            listener.onIdleTimeoutComplete();
        }
    }
}
