/*
 * Builds the intent that shows one test result's details page in a web view fragment hosted by
 * ComponentActivity, with no activity of its own. It picks the patient by index from the signed-in
 * user's list, builds a patient context under the session's organization, and passes the
 * organization id, result id and fromDxr flag as page parameters.
 */
package epic.mychart.android.library.testresults;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.UserContext;

import java.util.Arrays;

import epic.mychart.android.library.R;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.general.PersonProvider;

/**
 * A test result's details: the organization's page for the result, shown in the app's web view for the
 * patient it belongs to.
 */
public final class TestResultDetailActivity {
    /**
     * A holder for the static factory only; it is never instantiated.
     */
    private TestResultDetailActivity() {
    }

    /**
     * @return the screen, or null when the user has no patient with {@code patientIndex}
     */
    @Nullable
    public static Intent makeIntent(Context context, int patientIndex, String organizationId, String dataId, boolean fromDxr) {
        PersonProvider user = PersonProvider.getInstance();
        UserContext userContext = PersonProvider.getUserContext();
        // Returns null if the person provider, the session or the patient at that index is
        // missing, so callers must check before starting it.
        if (user == null || userContext == null || user.getPatientAt(patientIndex) == null) {
            return null;
        }
        // The flag is sent as text, so true becomes "true".
        MyChartWebArgs args = new MyChartWebArgs(userContext,
                ContextProvider.getInstance().getPatientContext(userContext.getOrganization(), user, user.getPatientAt(patientIndex)),
                "testresultdetails", Arrays.asList(new Parameter("orgId", organizationId), new Parameter("resultId", dataId),
                new Parameter("fromDxr", String.valueOf(fromDxr))));
        return ComponentActivity.makeIntent(context, MyChartWebViewFragment.newInstance(args, null,
                context.getString(R.string.wp_test_result_detail_title), MyChartWebViewFragment.ButtonStyle.CLOSE, true));
    }
}
