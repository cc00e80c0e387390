/*
 * Shows the organization's terms inside the shared onboarding step layout and sends the buttons to
 * server calls. The terms load asynchronously into a Compose state, so the step first draws with
 * an empty body and recomposes when onSucceeded fills it. Every server call goes through the
 * MyChart reference component. When that component is absent, the terms never load and the buttons
 * trigger no call.
 */
package com.brivitra.patientengagement.onboarding.views

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import com.brivitra.patientengagement.core.compat.getListExtraCompat
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI.OnboardingStep
import com.brivitra.patientengagement.core.component.util.getMyChartRefComponentAPI
import com.brivitra.patientengagement.core.general.CoreActivity
import com.brivitra.patientengagement.onboarding.R

/**
 * Mid-login step with the organization's terms and conditions. Accepting them on the server ends the
 * step with result 10000; declining deactivates the account and closes the step.
 */
class OrgTermsConditionsView : CoreActivity() {
    /**
     * Looked up once per activity instance. A null here turns every call below into a no-op.
     */
    private val myChartRefApi = getMyChartRefComponentAPI()
    /**
     * setContent reads this, so assigning it from the listener recomposes the body with the loaded
     * terms.
     */
    private val terms = mutableStateOf("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The progress dots arrive as an untyped list extra and are cast. When the extra is
        // missing, the progress shows this step alone.
        @Suppress("UNCHECKED_CAST")
        val progressSteps = intent.getListExtraCompat(
            "IOnboardingComponentAPI#EXTRA_MID_LOGIN_PROGRESS_DOTS",
            Any::class.java
        ) as List<OnboardingStep>?
        myChartRefApi?.getOrgTermsConditions(false, object : IOnboardingComponentAPI.IOnGetOrgTermsConditionsListener {
            // The server's terms text becomes the step body as given.
            override fun onSucceeded(data: String) {
                terms.value = data
            }

            // With no terms there is nothing to accept, so the step closes without setting a
            // result.
            override fun onFailed() {
                finish()
            }
        })
        setContent {
            Surface(modifier = Modifier.fillMaxSize()) {
                OnboardingWorkflowStepView(
                    IOnboardingComponentAPI.OnboardingDetails(
                        currentStep = OnboardingStep.ORG_TERMS_CONDITIONS,
                        onboardingSteps = progressSteps ?: listOf(OnboardingStep.ORG_TERMS_CONDITIONS),
                        headerTitle = getString(R.string.wp_onboarding_org_terms_conditions),
                        bodyContent = terms.value,
                        positiveButtonText = getString(R.string.wp_onboarding_org_terms_conditions_accept_button),
                        negativeButtonText = getString(R.string.wp_onboarding_org_terms_conditions_decline_button),
                        positiveButtonAction = { acceptTerms() },
                        negativeButtonAction = { declineTerms() },
                        showProgressIndicator = true
                    )
                )
            }
        }
    }

    private fun acceptTerms() {
        myChartRefApi?.acceptOrgTermsConditions(object : IOnboardingComponentAPI.IOnAcceptOrgTermsConditionsListener {
            override fun onSucceeded() {
                // The launching intent comes back unchanged with result code 10000, and this
                // happens only after the server confirmed the acceptance.
                setResult(10000, intent)
                finish()
            }

            override fun onFailed() {}
        })
    }

    private fun declineTerms() {
        myChartRefApi?.deactivateAccount(object : IOnboardingComponentAPI.IOnDeactivateAccountListener {
            // The step closes only once the server reports the account deactivated, and no result
            // is set.
            override fun onSucceeded() {
                finish()
            }

            override fun onFailed() {}
        })
    }
}
