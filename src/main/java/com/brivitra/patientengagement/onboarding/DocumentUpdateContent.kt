/*
 * Builds the screen that asks the user to accept updated legal documents, as a callable
 * composable. Depending on the mode, it wraps the EULA, the privacy policy, both or neither into
 * document models, each pairing a repository URI with the matching service's consent recorder.
 * These go into a DocumentUpdate workflow rendered by OnboardingWelcomeNavHost. When the nav host
 * calls its completion lambda, the owning activity is closed with RESULT_OK.
 */
package com.brivitra.patientengagement.onboarding

import android.app.Activity
import androidx.compose.runtime.Composable
import com.brivitra.patientengagement.onboarding.repository.EulaRepository
import com.brivitra.patientengagement.onboarding.repository.PrivacyPolicyRepository
import com.brivitra.patientengagement.onboarding.service.EulaService
import com.brivitra.patientengagement.onboarding.service.PrivacyPolicyService
import com.brivitra.patientengagement.onboarding.ui.OnboardingWelcomeNavHost
import com.brivitra.patientengagement.onboarding.ui.OnboardingWelcomeViewModel

internal class DocumentUpdateContent(private val mode: DocumentUpdateActivity.DocumentUpdateMode,
                                     private val activity: DocumentUpdateActivity) {

    /**
     * Sets the result before finishing so that the caller sees RESULT_OK when the activity
     * returns.
     */
    private fun finishWithResult(activity: DocumentUpdateActivity) {
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }

    @Composable
    operator fun invoke() {
        // Stays null when the mode excludes the EULA, which leaves that document out of the
        // workflow.
        var eulaModel: OnboardingWelcomeViewModel.DocumentModel? = null
        if (mode.isEula()) {
            val eulaUri = EulaRepository.getUri()
            eulaModel = OnboardingWelcomeViewModel.DocumentModel(eulaUri, EulaService::recordConsent)
        }
        var privacyModel: OnboardingWelcomeViewModel.DocumentModel? = null
        if (mode.isPrivacyPolicy()) {
            val ppUri = PrivacyPolicyRepository.getUri()
            privacyModel = OnboardingWelcomeViewModel.DocumentModel(ppUri, PrivacyPolicyService::recordConsent)
        }
        val workflow = OnboardingWelcomeViewModel.Workflow.DocumentUpdate(eulaModel, privacyModel)
        // The trailing lambda is the nav host's completion callback and is the only path in this
        // class that closes the activity.
        OnboardingWelcomeNavHost(workflow) {
            finishWithResult(activity)
        }
    }
}
