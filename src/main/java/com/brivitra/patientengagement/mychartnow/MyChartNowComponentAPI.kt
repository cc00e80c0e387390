package com.brivitra.patientengagement.mychartnow

import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.Parameter
import com.brivitra.patientengagement.core.session.PatientContext

/**
 * The on-demand care component: whether a session of it is active or waits to be opened, and its page, which
 * is the organization's web page.
 */
class MyChartNowComponentAPI : IMyChartNowComponentAPI {
    /**
     * Both flags live only in memory, so a new instance starts inactive and with no pending
     * launch.
     */
    private var active = false
    private var pendingLaunch = false

    override fun setActive(active: Boolean) {
        this.active = active
    }

    override fun setPendingLaunch(pendingLaunch: Boolean) {
        this.pendingLaunch = pendingLaunch
    }

    override fun isMyChartNowActive(): Boolean = active

    /** @return the organization's on-demand care page for the patient, opened from [launchContext] */
    override fun getMyChartNowFragment(patientContext: PatientContext, launchContext: String, isFromHomePage: Boolean): Fragment? =
        MyChartWebViewFragment.newInstance(
            MyChartWebArgs(patientContext, patientContext, "mychartnow", listOf(Parameter("launchContext", launchContext))),
            null, null, MyChartWebViewFragment.ButtonStyle.CLOSE, false
        )
}
