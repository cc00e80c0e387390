/*
 * Hands other components intents for the appointment screens.
 */
package com.brivitra.patientengagement.core.component

import android.content.Context
import android.content.Intent
import com.brivitra.patientengagement.core.session.PatientContext

/**
 * Appointment screens (key Appointment).
 */
interface IAppointmentComponentAPI : IComponentAPI {
    /**
     * The intent may be null, so a caller checks it before starting an activity.
     */
    fun getAppointmentDetailsIntent(patientContext: PatientContext?, context: Context, encounterId: String?, organizationId: String?): Intent?

    fun getOnDemandVideoVisitIntent(patientContext: PatientContext?, context: Context, scheduledRoomId: String?): Intent?
}
