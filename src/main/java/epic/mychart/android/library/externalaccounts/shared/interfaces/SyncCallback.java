package epic.mychart.android.library.externalaccounts.shared.interfaces;

import java.util.Map;

/**
 * Result of one collection of external health readings.
 */
public interface SyncCallback {
    /**
     * @param readings   the readings collected, keyed by flowsheet row type
     * @param pageTokens the page or changes tokens reached for each row type
     */
    void onReadingsReceived(Map readings, Map pageTokens);

    /**
     * @param noNewData true when the collection ran and found nothing new, false when it failed
     */
    void onSyncFinished(boolean noNewData);
}
