package epic.mychart.android.library.externalaccounts.shared.interfaces;

import java.util.Map;

import epic.mychart.android.library.externalaccounts.shared.enums.FlowsheetReadingsSyncResult;

/**
 * Told once every upload request of a sync has finished.
 */
public interface FlowsheetReadingsSyncListener {
    /**
     * @param results the server's result for each row type uploaded
     */
    void onSyncComplete(Map<Integer, FlowsheetReadingsSyncResult> results);
}
