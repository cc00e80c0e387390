/*
 * Builds the intent for an upcoming appointment's details. It is the organization's
 * "appointmentdetails" web page, loaded for the current user and patient context with the
 * encounter id and organization id as parameters, and shown in a ComponentActivity with a close
 * button and the appointment details title.
 */
package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;

import java.util.Arrays;

import epic.mychart.android.library.R;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.general.PersonProvider;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

/**
 * An upcoming appointment's details: the organization's page for the visit, shown in the app's web view.
 */
public final class FutureAppointmentFragment {
    /**
     * The private constructor stops instances from being made outside the class; only the static
     * factory is used.
     */
    private FutureAppointmentFragment() {
    }

    public static Intent makeIntent(Context context, String encounterId, boolean isPastVisit, OrganizationInfo organization,
                                    @Nullable Object appointment, @Nullable Object patient) {
        // The encounter id is sent as the csn parameter and the organization's id as orgId, so a
        // null organization throws here.
        MyChartWebArgs args = new MyChartWebArgs(PersonProvider.getUserContext(), PersonProvider.getPatientContext(), "appointmentdetails",
                Arrays.asList(new Parameter("csn", encounterId), new Parameter("orgId", organization.getOrganizationId())));
        // ComponentActivity.makeIntent carries the fragment's class and arguments rather than the
        // fragment itself, so the new activity rebuilds the web view from these args.
        return ComponentActivity.makeIntent(context, MyChartWebViewFragment.newInstance(args, null,
                context.getString(R.string.wp_appointment_details_title), MyChartWebViewFragment.ButtonStyle.CLOSE, true));
    }
}
