/*
 * Lets callers set the active and pending-launch flags, read whether the component is active, and
 * get its screen for a patient.
 */
package com.brivitra.patientengagement.core.component

import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.session.PatientContext

/**
 * The on-demand care component (key MyChartNow).
 */
interface IMyChartNowComponentAPI : IComponentAPI {
    fun setActive(active: Boolean)

    fun setPendingLaunch(pendingLaunch: Boolean)

    fun isMyChartNowActive(): Boolean

    /**
     * The fragment may be null, so callers must check it before showing it.
     */
    fun getMyChartNowFragment(patientContext: PatientContext, launchContext: String, isFromHomePage: Boolean): Fragment?
}
