/*
 * Decides access to the infection-control component from the patient context alone. With no
 * patient the result is NOT_AUTHENTICATED. Otherwise the COVID19 security point gives
 * ACCESS_ALLOWED, and its absence gives MISSING_SECURITY.
 */
package com.brivitra.patientengagement.infectioncontrol

import com.brivitra.patientengagement.core.component.ComponentAccessResult
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI
import com.brivitra.patientengagement.core.session.PatientContext

/**
 * The infection-control (COVID-19) component: open to patients whose record has the COVID-19 security point.
 */
class InfectionControlComponentAPI : IInfectionControlComponentAPI {
    override fun getAccessResult(patientContext: PatientContext): ComponentAccessResult {
        val patient = patientContext.patient ?: return ComponentAccessResult.NOT_AUTHENTICATED
        return if (patient.hasSecurityPoint("COVID19")) ComponentAccessResult.ACCESS_ALLOWED else ComponentAccessResult.MISSING_SECURITY
    }
}
