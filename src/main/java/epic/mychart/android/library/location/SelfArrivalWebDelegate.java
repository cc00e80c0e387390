package epic.mychart.android.library.location;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.core.os.BundleCompat;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;

import epic.mychart.android.library.location.models.CheckInData;

/**
 * The self-arrival page's part in the web view: it keeps the check-in the page was opened for with the page.
 */
public class SelfArrivalWebDelegate extends MyChartWebViewFragmentManager {
    private static final String KEY_CHECK_IN_DATA = "SelfArrivalWebDelegate#checkInData";

    @Nullable
    private CheckInData checkInData;

    /** For the web view, which makes the delegate again from its class. */
    public SelfArrivalWebDelegate() {
    }

    public SelfArrivalWebDelegate(CheckInData checkInData) {
        this.checkInData = checkInData;
    }

    @Override
    public Bundle getArgs() {
        Bundle args = new Bundle();
        args.putParcelable(KEY_CHECK_IN_DATA, checkInData);
        return args;
    }

    @Override
    public void setArgs(Bundle args) {
        checkInData = BundleCompat.getParcelable(args, KEY_CHECK_IN_DATA, CheckInData.class);
    }
}
