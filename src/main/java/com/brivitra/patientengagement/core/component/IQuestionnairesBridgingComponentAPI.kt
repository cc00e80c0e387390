package com.brivitra.patientengagement.core.component

import android.content.Context
import android.content.Intent
import com.brivitra.patientengagement.core.session.PatientContext

/**
 * Questionnaires as the app's other screens open them (key QuestionnairesBridging).
 */
interface IQuestionnairesBridgingComponentAPI : IComponentAPI {
    /**
     * formsAccessLevel and canSubmit are passed as strings, not as a Boolean or an enum.
     */
    fun getQuestionnaireIntent(patientContext: PatientContext?, context: Context, questionnaireLaunchURL: String?, formsAccessLevel: String?, canSubmit: String?): Intent?
}
