package epic.mychart.android.library.locales;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * The language settings screen: the organization's language settings page in the app's web view.
 */
public final class LocaleSettingsHelper {
    private LocaleSettingsHelper() {
    }

    /**
     * No patient context is given: the page is for the signed-in user, with a Close button and no
     * title.
     */
    public static Fragment createFragment(UserContext userContext) {
        return MyChartWebViewFragment.newInstance(new MyChartWebArgs(userContext, null, "localesettings", null), null, null,
                MyChartWebViewFragment.ButtonStyle.CLOSE, false);
    }
}
