package epic.mychart.android.library.billing;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;

/**
 * The manager of the billing pages' web view (the base behaviour: page loads, broadcasts and deep links).
 */
public class BillingWebViewFragmentManager extends MyChartWebViewFragmentManager {
}
