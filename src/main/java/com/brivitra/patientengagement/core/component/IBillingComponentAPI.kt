/*
 * Lets other components show billing and estimate pages as web-view fragments or bundles, and ask
 * whether the patient may see them. A caller can run a check method and show the page only on
 * ACCESS_ALLOWED; the other ComponentAccessResult values say why access is refused.
 */
package com.brivitra.patientengagement.core.component

import android.content.Context
import android.os.Bundle
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.session.PatientContext

/**
 * Billing and patient estimates, shown as the organization's web pages (key Billing).
 */
interface IBillingComponentAPI : IComponentAPI {
    /**
     * Null when no fragment is made; the Default variant takes no patient context.
     */
    fun getBillingFragment(context: Context, patientContext: PatientContext?): MyChartWebViewFragment?

    fun getDefaultBillingFragment(context: Context): MyChartWebViewFragment?

    fun getBillingBundle(context: Context, activityTitle: String, names: List<*>?): Bundle?

    fun getPatientEstimatesBundle(context: Context, activityTitle: String, patientContext: PatientContext?, names: List<*>?): Bundle?

    fun getPatientEstimatesFragment(context: Context, patientContext: PatientContext?): MyChartWebViewFragment?

    fun getDefaultPatientEstimatesFragment(context: Context): MyChartWebViewFragment?

    fun checkPatientEstimatesAccess(patientContext: PatientContext?): ComponentAccessResult

    /**
     * Answers for [patientContext], which may be null.
     */
    fun checkBillingAccess(patientContext: PatientContext?): ComponentAccessResult
}
