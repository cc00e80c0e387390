package com.brivitra.patientengagement.homepage;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * The home page of an organization that joins several organizations' records: the server's "central" page
 * in the app's web view, for the person when that is a patient.
 */
public final class MyChartCentralFragments {
    private MyChartCentralFragments() {
    }

    public static Fragment newInstance(UserContext userContext, IPEPerson person) {
        // For a person who is not an IPEPatient the patient context is null. The lookup happens
        // once, when the fragment is made.
        PatientContext patientContext = person instanceof IPEPatient
                ? ContextProvider.getInstance().getPatientContext(userContext.getOrganization(), userContext.getUser(), (IPEPatient) person)
                : null;
        // Each call builds a new fragment for the "central" page, with ButtonStyle.NONE.
        return MyChartWebViewFragment.newInstance(new MyChartWebArgs(userContext, patientContext, "central", null), null, null,
                MyChartWebViewFragment.ButtonStyle.NONE, false);
    }
}
