/*
 * Checks whether a patient may see test results from an organization, and builds the intent for
 * one result's detail screen.
 */
package com.brivitra.patientengagement.core.component

import android.content.Context
import android.content.Intent
import com.brivitra.patientengagement.core.model.IOrganizationInfo
import com.brivitra.patientengagement.core.session.EncounterContext
import com.brivitra.patientengagement.core.session.PatientContext

/**
 * The test result detail screen (key TestResultDetail).
 */
interface ITestResultDetailComponentAPI : IComponentAPI {
    fun checkTestResultAccess(patient: PatientContext?, targetOrgInfo: IOrganizationInfo?): ComponentAccessResult

    /**
     * Only the context and the logEncounterCsn flag are non-null, and the result may be null, so
     * callers must handle getting no intent.
     */
    fun getTestResultDetailIntent(
        patientContext: PatientContext?, encounterContext: EncounterContext?, context: Context, organizationId: String?,
        testResultName: String?, organizationInfo: IOrganizationInfo?, dataId: String?, titleString: String?, logEncounterCsn: Boolean
    ): Intent?
}
