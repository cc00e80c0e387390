package epic.mychart.android.library.medications;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;

/**
 * The manager of the medications page's web view (the base behaviour: page loads, broadcasts and deep links).
 */
public class MedicationsWebViewManager extends MyChartWebViewFragmentManager {
}
