/*
 * Exposes the health summary screen as a fragment, an access check for health advisories, and an
 * intent for marking an advisory complete.
 */
package com.brivitra.patientengagement.core.component

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.session.PatientContext

/**
 * The health summary and health advisories (key HealthSummaryBridging).
 */
interface IHealthSummaryBridgingComponentAPI : IComponentAPI {
    fun getHealthSummaryFragment(context: Context): Fragment

    fun checkHealthAdvisoryAccess(patientContext: PatientContext?): ComponentAccessResult

    /**
     * Callers must handle a null intent, and every argument except the context may be null,
     * including the single-select flag, which is passed as a string.
     */
    fun getHealthAdvisoryMarkCompleteIntent(patientContext: PatientContext?, context: Context, organizationId: String?, dataSource: String?, dataUid: String?, isSingleSelect: String?): Intent?
}
