package epic.mychart.android.library.utilities;

import androidx.annotation.Nullable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;

/**
 * The date after which this build of the app stops working, as its branding gives it ("yyyy-MM-dd"; empty
 * when the build does not expire).
 */
public final class ExpirationHelper {
    private ExpirationHelper() {
    }

    public static boolean hasExpirationDate() {
        return !StringMatchUtils.isNullOrEmpty(getExpirationDate());
    }

    @Nullable
    public static String getExpirationDate() {
        return MyChartManager.applicationContext.getString(R.string.Branding_Expiration_Date);
    }
}
