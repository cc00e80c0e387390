/*
 * Builds the Intent that opens a questionnaire assigned to the patient in the app's web view,
 * hosted by ComponentActivity. makeIntent packs the session's user and patient contexts, the
 * "questionnaire" page name and three named string parameters into MyChartWebArgs. The fragment
 * made from those arguments is handed to ComponentActivity.makeIntent.
 */
package epic.mychart.android.library.todo;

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
 * A questionnaire assigned to the patient: the organization's questionnaire page, shown in the app's web view.
 */
public final class PatientAssignedQuestionnaireWebViewActivity {
    /**
     * Only the static makeIntent is used, so no instance is ever made.
     */
    private PatientAssignedQuestionnaireWebViewActivity() {
    }

    public static Intent makeIntent(Context context, String questionnaireLaunchURL, String formsAccessLevel, String canSubmit) {
        // The three values go to the page as named parameters exactly as passed, so
        // formsAccessLevel and canSubmit stay strings here.
        MyChartWebArgs args = new MyChartWebArgs(PersonProvider.getUserContext(), PersonProvider.getPatientContext(), "questionnaire",
                Arrays.asList(new Parameter("launchUrl", questionnaireLaunchURL), new Parameter("formsAccessLevel", formsAccessLevel),
                        new Parameter("canSubmit", canSubmit)));
        // The screen's title comes from a string resource, not from the questionnaire.
        return ComponentActivity.makeIntent(context, MyChartWebViewFragment.newInstance(args, null,
                context.getString(R.string.wp_questionnaire_title), MyChartWebViewFragment.ButtonStyle.CLOSE, true));
    }
}
