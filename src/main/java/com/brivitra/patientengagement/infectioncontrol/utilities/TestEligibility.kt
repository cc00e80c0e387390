package com.brivitra.patientengagement.infectioncontrol.utilities

import com.brivitra.patientengagement.core.session.PatientContext

/**
 * Whether COVID-19 test results can be shown for a patient.
 */
object TestEligibility {
    /**
     * A null context, no patient or no "LABDETAILS" point all give false.
     */
    fun isTestingAvailable(patientContext: PatientContext?): Boolean =
        patientContext?.patient?.hasSecurityPoint("LABDETAILS") == true
}
