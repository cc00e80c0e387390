/*
 * Builds an intent that opens the organization's "healthadvisorymarkcomplete" web page for one
 * advisory inside ComponentActivity. The advisory's identifying values go in as page parameters,
 * along with the signed-in user and the current patient.
 */
package epic.mychart.android.library.healthadvisories;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;

import java.util.Arrays;

import epic.mychart.android.library.R;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.general.PersonProvider;

/**
 * Marking a health advisory done: the organization's page for it, shown in the app's web view.
 */
public final class HealthAdvisoryMarkCompleteActivity {
    private HealthAdvisoryMarkCompleteActivity() {
    }

    public static Intent makeIntent(Context context, String organizationId, String dataSource, String dataUid, String isSingleSelect) {
        // Both contexts are read from PersonProvider when the intent is made, so the page is tied
        // to the patient shown at that moment. They are null when no one is signed in.
        MyChartWebArgs args = new MyChartWebArgs(PersonProvider.getUserContext(), PersonProvider.getPatientContext(), "healthadvisorymarkcomplete",
                Arrays.asList(new Parameter("orgId", organizationId), new Parameter("dataSource", dataSource),
                        new Parameter("dataUid", dataUid), new Parameter("isSingleSelect", isSingleSelect)));
        // The page gets a close button and a title taken from the app's resources.
        return ComponentActivity.makeIntent(context, MyChartWebViewFragment.newInstance(args, null,
                context.getString(R.string.wp_health_advisory_mark_complete_title), MyChartWebViewFragment.ButtonStyle.CLOSE, true));
    }
}
