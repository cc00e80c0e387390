/*
 * Implements the onboarding component's public API for the rest of the app. Composable step views
 * are built from OnboardingDetails and drawn by OnboardingWorkflowStepView. EULA and privacy
 * policy consent timestamps and update-instant overrides are passed straight through to their
 * repositories. Intent builders launch the onboarding activities, and loading and button-state
 * calls are forwarded to NotificationPromptTracker. The shared state is _midLoginOnboardingSteps:
 * updateMidLoginOnboardingSteps sets it, and progress-dot views and several intents read it. It
 * should therefore be updated before those views are composed or those intents are built.
 */
package com.brivitra.patientengagement.onboarding

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowInsetsCompat
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI.OnboardingDetails
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI.OnboardingStep
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.onboarding.repository.EulaRepository
import com.brivitra.patientengagement.onboarding.repository.PrivacyPolicyRepository
import com.brivitra.patientengagement.onboarding.util.NotificationPromptTracker
import com.brivitra.patientengagement.onboarding.views.OnboardingWorkflowStepView
import com.brivitra.patientengagement.onboarding.views.OrgTermsConditionsView
import com.brivitra.patientengagement.onboarding.views.PushNotificationSetUpView
import com.brivitra.patientengagement.onboarding.views.SecondaryLoginSetupView
import java.time.ZonedDateTime
import kotlinx.coroutines.coroutineScope

class OnboardingComponentAPI: IOnboardingComponentAPI {

    @Composable
    override fun OnboardingStepView(details: OnboardingDetails) {
        // Passes null insets, so this overload draws the step without any window-inset adjustment.
        OnboardingStepView(details, null)
    }

    @Composable
    override fun OnboardingStepView(details: OnboardingDetails,
                                    modifier: WindowInsetsCompat?) {
        // Steps that show progress dots track the current mid-login steps
        if (details.showProgressIndicator) {
            // This mutates the caller's details object, replacing any steps it carried with the
            // list held here. A later read of details.onboardingSteps sees this list.
            details.onboardingSteps = _midLoginOnboardingSteps
        }
        OnboardingWorkflowStepView(details, modifier)
    }

    /**
     * Returns a clickable Text composable only when both the label and the action are given;
     * otherwise it returns null, so no debug content is shown. For example, text "Skip" with a
     * null action gives null.
     */
    private fun getDebugContent(text: String?, action: (() -> Unit)?): (@Composable () -> Unit)? {
        return if (text != null && action != null) {
            {
                Text(text, modifier = Modifier.clickable { action.invoke() })
            }
        } else {
            null
        }
    }

    /**
     * Optional variant: the negative button is labelled with the generic skip string, and the
     * positive button keeps its default priority.
     */
    @Composable
    override fun TwoFactorEnrollmentOptionalView(linkAction: () -> Unit, positiveAction: () -> Unit, negativeAction: () -> Unit, debugText: String?, debugAction: (() -> Unit)?) {
        val context = LocalContext.current

        OnboardingWorkflowStepView(
            OnboardingDetails(currentStep = OnboardingStep.TWO_FACTOR_ENROLLMENT,
                headerTitle = context.getString(R.string.wp_onboarding_two_factor),
                headerImage = R.drawable.computer_and_phone_with_lock,
                bodyCaption = context.getString(R.string.wp_onboarding_two_factor_title),
                bodyContent = context.getString(R.string.wp_onboarding_two_factor_content),
                bodyLinkAction = linkAction,
                debugContent = getDebugContent(debugText, debugAction),
                positiveButtonText = context.getString(R.string.wp_onboarding_two_factor_positive_button),
                negativeButtonText = context.getString(R.string.wp_onboarding_skip_button),
                positiveButtonAction = positiveAction,
                negativeButtonAction = negativeAction,
                onboardingSteps = _midLoginOnboardingSteps,
                showProgressIndicator = true))
    }

    /**
     * Required variant: it differs from the optional view only in using the two-factor-specific
     * negative label and in lowering the positive button to SECONDARY priority.
     */
    @Composable
    override fun TwoFactorEnrollmentRequiredView(linkAction: () -> Unit, positiveAction: () -> Unit, negativeAction: () -> Unit, debugText: String?, debugAction: (() -> Unit)?) {
        val context = LocalContext.current

        OnboardingWorkflowStepView(
            OnboardingDetails(currentStep = OnboardingStep.TWO_FACTOR_ENROLLMENT,
                headerTitle = context.getString(R.string.wp_onboarding_two_factor),
                headerImage = R.drawable.computer_and_phone_with_lock,
                bodyCaption = context.getString(R.string.wp_onboarding_two_factor_title),
                bodyContent = context.getString(R.string.wp_onboarding_two_factor_content),
                bodyLinkAction = linkAction,
                debugContent = getDebugContent(debugText, debugAction),
                positiveButtonText = context.getString(R.string.wp_onboarding_two_factor_positive_button),
                negativeButtonText = context.getString(R.string.wp_onboarding_two_factor_negative_button),
                positiveButtonPriority = ButtonPriority.SECONDARY,
                positiveButtonAction = positiveAction,
                negativeButtonAction = negativeAction,
                onboardingSteps = _midLoginOnboardingSteps,
                showProgressIndicator = true))
    }

    /**
     * The override get and set methods below are plain pass-throughs, so any validation or
     * persistence happens in the repositories.
     */
    override fun getLastEulaUpdateInstantOverride(): ZonedDateTime? {
        return EulaRepository.getLastUpdateInstantOverride()
    }

    override fun setLastEulaUpdateInstantOverride(value: ZonedDateTime?) {
        EulaRepository.setLastUpdateInstantOverride(value)
    }

    override fun setLastPrivacyPolicyUpdateInstantOverride(value: ZonedDateTime?) {
        PrivacyPolicyRepository.setLastUpdateInstantOverride(value)
    }

    override fun getLastPrivacyPolicyUpdateInstantOverride(): ZonedDateTime? {
        return PrivacyPolicyRepository.getLastUpdateInstantOverride()
    }

    /**
     * coroutineScope suspends until documentUpdateIntent and any child coroutines it launches have
     * finished, and a failure in them is rethrown here. A null result means no intent is returned.
     */
    override suspend fun getDocumentUpdateIntentIfRequired(context: Context): Intent? {
        return coroutineScope {
            documentUpdateIntent(context)
        }
    }

    /**
     * The progress-dots extra key is repeated verbatim in three builders, so any receiver must
     * read this exact string.
     */
    override fun getOrgTermsConditionsActivityIntent(context: Context): Intent {
        return Intent(context, OrgTermsConditionsView::class.java).apply {
            // The list is read when the intent is built, so steps updated afterwards do not reach
            // this intent.
            putExtra("IOnboardingComponentAPI#EXTRA_MID_LOGIN_PROGRESS_DOTS", _midLoginOnboardingSteps)
        }
    }

    /**
     * Carries no progress-dots extra, unlike the mid-login screens.
     */
    override fun getPreloginOnboardingActivityIntent(context: Context): Intent {
        return Intent(context, PreLoginOnboardingActivity::class.java)
    }

    override fun getSecondaryLoginSetupActivityIntent(context: Context): Intent {
        return Intent(context, SecondaryLoginSetupView::class.java).apply {
            putExtra("IOnboardingComponentAPI#EXTRA_MID_LOGIN_PROGRESS_DOTS", _midLoginOnboardingSteps)
        }
    }

    override fun getLastPrivacyPolicyConsentInstant(): ZonedDateTime? {
        return PrivacyPolicyRepository.getLastConsentInstant()
    }

    override fun setLastPrivacyPolicyConsentInstant(value: ZonedDateTime?) {
        PrivacyPolicyRepository.setLastConsentInstant(value)
    }

    override fun getLastEulaConsentInstant(): ZonedDateTime? {
        return EulaRepository.getLastConsentInstant()
    }

    override fun setLastEulaConsentInstant(value: ZonedDateTime?) {
        EulaRepository.setLastConsentInstant(value)
    }

    override fun getPushNotificationSetupActivityIntent(context: Context): Intent {
        return Intent(context, PushNotificationSetUpView::class.java).apply {
            putExtra("IOnboardingComponentAPI#EXTRA_MID_LOGIN_PROGRESS_DOTS", _midLoginOnboardingSteps)
        }
    }

    /**
     * Unlike the other builders, this delegates intent construction, including any extras, to the
     * activity's own factory.
     */
    override fun getDetailedPushNotificationsSetupActivity(context: Context, userContext: UserContext): Intent {
        return DetailedPushNotificationsOnboardingActivity.createIntent(context, userContext)
    }

    /**
     * The loading and button-state methods below only forward the context to
     * NotificationPromptTracker.
     */
    override fun showOnboardingLoadingIndicator(context: Context) {
        NotificationPromptTracker.showLoadingIndicator(context)
    }

    override fun hideOnboardingLoadingIndicator(context: Context) {
        NotificationPromptTracker.hideLoadingIndicator(context)
    }

    override fun enablePositiveButton(context: Context) {
        NotificationPromptTracker.enablePositiveButton(context)
    }

    override fun disablePositiveButton(context: Context) {
        NotificationPromptTracker.disablePositiveButton(context)
    }

    /**
     * Starts empty, so intents built or views composed before the first update carry no steps.
     */
    private var _midLoginOnboardingSteps = arrayListOf<OnboardingStep>()

    override fun updateMidLoginOnboardingSteps(steps: ArrayList<OnboardingStep>) {
        // Stores the caller's list reference without copying, so later changes the caller makes to
        // that list show up in views and intents built afterwards.
        _midLoginOnboardingSteps = steps
    }
}
