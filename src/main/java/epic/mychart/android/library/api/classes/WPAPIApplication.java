package epic.mychart.android.library.api.classes;

import androidx.annotation.Nullable;

import epic.mychart.android.library.api.interfaces.listeners.IWPProminentDisclosureListener;
import epic.mychart.android.library.customobjects.MyChartManager;

/**
 * The library as a self-submitted application runs it: such an application initializes a subclass of this
 * instead of a plain MyChartManager, and may show its own prominent disclosures.
 */
public class WPAPIApplication extends MyChartManager {
    /**
     * @return the library's manager when the application is self-submitted, else null
     */
    @Nullable
    public static WPAPIApplication getApplication() {
        // sMyChartManager holds whatever manager the application initialized; a plain
        // MyChartManager, or none yet, gives null.
        return sMyChartManager instanceof WPAPIApplication ? (WPAPIApplication) sMyChartManager : null;
    }

    /**
     * @return the application's own prominent-disclosure handler; none unless a subclass gives one
     */
    @Nullable
    public IWPProminentDisclosureListener getProminentDisclosureListener() {
        // Null means there is no handler; a subclass has to override this to give one.
        return null;
    }
}
