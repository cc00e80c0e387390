/*
 * Offers one call: an access check that needs a non-null patient.
 */
package com.brivitra.patientengagement.core.component

import com.brivitra.patientengagement.core.session.PatientContext

/**
 * The infection-control (COVID) component.
 */
interface IInfectionControlComponentAPI : IComponentAPI {
    fun getAccessResult(patientContext: PatientContext): ComponentAccessResult
}
