package epic.mychart.android.library.springboard;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;

import epic.mychart.android.library.customobjects.MyChartManager;

/**
 * The springboard: the menu of features the main screen offers.
 */
public final class SpringboardHelper {
    private SpringboardHelper() {
    }

    /** Has the menu loaded again, for the session's current people. */
    public static void reset() {
        IHomePageComponentAPI homePage = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        // This does nothing before the application context is set or when no home page component
        // is registered.
        if (homePage != null && MyChartManager.applicationContext != null) {
            homePage.reloadHomePageMenu(MyChartManager.applicationContext);
        }
    }
}
