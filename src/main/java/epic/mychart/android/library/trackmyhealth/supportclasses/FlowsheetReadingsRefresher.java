package epic.mychart.android.library.trackmyhealth.supportclasses;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Tells the screens that show flowsheet readings that the server has new ones (after a sync), so they load them again.
 */
public final class FlowsheetReadingsRefresher {
    /**
     * As a set, registering the same Runnable twice keeps one entry. Copy-on-write lets a listener
     * add or remove during refreshReadings without a ConcurrentModificationException, and the loop
     * runs over a snapshot.
     */
    private static final Set<Runnable> listeners = new CopyOnWriteArraySet<>();

    private FlowsheetReadingsRefresher() {
    }

    /** The listener loads its readings again on each refresh, until it is removed. */
    public static void addListener(Runnable listener) {
        listeners.add(listener);
    }

    public static void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners run one after another on the caller's thread.
     */
    public static void refreshReadings() {
        for (Runnable listener : listeners) {
            listener.run();
        }
    }
}
