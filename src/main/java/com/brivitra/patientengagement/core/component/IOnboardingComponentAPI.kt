/*
 * Defines the onboarding component's contract. It provides intent factories for onboarding
 * screens, calls that toggle the positive button and loading indicator from outside a step,
 * composable step and two-factor views, and get/set pairs for EULA and privacy policy instants.
 * OnboardingDetails bundles everything one step view renders, and its derived properties locate
 * the current step and detect remaining required steps. The nested listener interfaces report
 * success or failure of asynchronous operations.
 */
package com.brivitra.patientengagement.core.component

import android.content.Context
import android.content.Intent
import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.core.view.WindowInsetsCompat
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import com.brivitra.patientengagement.core.ui.buttons.ControlType
import java.time.ZonedDateTime

/**
 * OnboardingComponent API Interface
 */
interface IOnboardingComponentAPI : IComponentAPI {
    companion object

    /**
     * Every intent factory returns a nullable Intent, so callers must handle null before starting
     * an activity.
     */
    fun getPreloginOnboardingActivityIntent(context: Context): Intent?

    fun getPushNotificationSetupActivityIntent(context: Context): Intent?
    fun getSecondaryLoginSetupActivityIntent(context: Context): Intent?
    fun getOrgTermsConditionsActivityIntent(context: Context): Intent?
    fun getDetailedPushNotificationsSetupActivity(context: Context, userContext: UserContext): Intent?

    fun disablePositiveButton(context: Context)
    fun enablePositiveButton(context: Context)
    /**
     * The steps are passed as a mutable ArrayList rather than a read-only List.
     */
    fun updateMidLoginOnboardingSteps(steps: ArrayList<OnboardingStep>)
    fun showOnboardingLoadingIndicator(context: Context)
    fun hideOnboardingLoadingIndicator(context: Context)

    /**
     * Because it suspends, it can only be called from a coroutine or another suspend function, and
     * its result is nullable.
     */
    suspend fun getDocumentUpdateIntentIfRequired(context: Context): Intent?

    @Composable
    fun OnboardingStepView(onboardingDetails: OnboardingDetails, insets: WindowInsetsCompat?)
    /**
     * This overload takes no insets parameter.
     */
    @Composable
    fun OnboardingStepView(onboardingDetails: OnboardingDetails)
    @Composable
    fun TwoFactorEnrollmentRequiredView(linkAction: () -> Unit, positiveAction: () -> Unit, negativeAction: () -> Unit, debugText: String?, debugAction: (() -> Unit)?)
    @Composable
    fun TwoFactorEnrollmentOptionalView(linkAction: () -> Unit, positiveAction: () -> Unit, negativeAction: () -> Unit, debugText: String?, debugAction: (() -> Unit)?)
    /**
     * Override for the most recent time that the EULA was updated
     */
    fun getLastEulaUpdateInstantOverride(): ZonedDateTime?
    fun setLastEulaUpdateInstantOverride(value: ZonedDateTime?)
    /**
     * Override for the most recent time that the Privacy Policy was updated
     */
    fun getLastPrivacyPolicyUpdateInstantOverride(): ZonedDateTime?
    fun setLastPrivacyPolicyUpdateInstantOverride(value: ZonedDateTime?)

    /**
     * Each consent instant is a nullable get/set pair, so null can be both stored and returned.
     */
    fun getLastEulaConsentInstant(): ZonedDateTime?
    fun setLastEulaConsentInstant(value: ZonedDateTime?)
    fun getLastPrivacyPolicyConsentInstant(): ZonedDateTime?
    fun setLastPrivacyPolicyConsentInstant(value: ZonedDateTime?)

    interface IOnGetOrgTermsConditionsListener {
        // Only the fetch-terms listener passes data on success, as a String.
        fun onSucceeded(data: String)
        fun onFailed()
    }

    interface IOnAcceptOrgTermsConditionsListener {
        fun onSucceeded()
        fun onFailed()
    }

    interface IOnDeactivateAccountListener {
        fun onSucceeded()
        fun onFailed()
    }

    interface IOnEnableBiometricsListener {
        fun onSucceeded()
        fun onFailed()
    }

    /**
     * Steps of the onboarding flow.
     */
    enum class OnboardingStep {
        /**
         * Declaration order fixes each constant's ordinal, while OnboardingDetails finds steps by
         * equality, not ordinal.
         */
        WELCOME,
        NOTIFICATIONS,
        LOCATION,
        APP_HIBERNATION,
        ORG_SELECTION,
        TWO_FACTOR_ENROLLMENT,
        REQUIRED_PASSWORD_RESET,
        ORG_TERMS_CONDITIONS,
        SECONDARY_LOGIN_SETUP,
        HOME_PAGE_WELCOME,
        SELF_SUBMITTED_PUSH_NOTIFICATIONS_SETUP,
        HEALTH_CONNECT,
        BLE_PERMISSIONS,
        BLE_SCANNING,
        BLE_DEVICE_CONNECTED,
        DETAILED_PUSH_NOTIFICATION_INTRODUCTION,
        DETAILED_PUSH_NOTIFICATION_DETAILS_AND_ENABLE
    }

    /**
     * onboardingSteps is a var, so the list can be swapped after construction and the derived
     * properties below reflect it on their next read. Data-class equality also compares the lambda
     * fields, so copies holding different lambda instances are unequal.
     */
    data class OnboardingDetails(
        val currentStep: OnboardingStep,
        var onboardingSteps: List<OnboardingStep>,
        val headerTitle: String,
        val headerImageView: (@Composable (Modifier) -> Unit)? = null,
        @param:DrawableRes val headerImage: Int? = null,
        val clipHeaderToBottom: Boolean = false,
        val minimalHeader: Boolean = false,
        val bodyCaption: String? = null,
        val bodyContent: String? = null,
        val bodyContentView: (@Composable () -> Unit)? = null,
        val bodyLinkAction: (() -> Unit)? = null,
        val debugContent: (@Composable () -> Unit)? = null,
        val positiveButtonText: String,
        val negativeButtonText: String? = null,
        val isPositiveButtonDisabled: Boolean = false,
        val positiveButtonAction: () -> Unit,
        val negativeButtonAction: (() -> Unit)? = null,
        val backButtonAction: (() -> Unit)? = null,
        val cancelButtonAction: (() -> Unit)? = null,
        val systemBackButtonAction: (() -> Unit)? = null,
        @param:DrawableRes val positiveButtonIcon: Int? = null,
        val isPositiveButtonIconAfterText: Boolean = false,
        val positiveButtonContentDescription: String? = null,
        val positiveButtonPriority: ButtonPriority = ButtonPriority.PRIMARY,
        val positiveButtonControlTypeOverride: ControlType? = null,
        val negativeButtonPriority: ButtonPriority = ButtonPriority.TERTIARY,
        val negativeButtonTone: ButtonTone = ButtonTone.NEUTRAL,
        val showProgressIndicator: Boolean
    ) {
        // Yields -1 when currentStep is absent. For example, WELCOME against [NOTIFICATIONS,
        // LOCATION] gives -1, and a duplicated step reports its first position.
        val currentStepIndex: Int
            get() = onboardingSteps.indexOf(currentStep)

        // True if any of the six listed steps appears anywhere in onboardingSteps, regardless of
        // currentStep or position. For example, [WELCOME, ORG_TERMS_CONDITIONS] gives true, while
        // [WELCOME, NOTIFICATIONS] or an empty list gives false.
        val hasPendingRequiredStep: Boolean
            get() {
                // This set is rebuilt on every read of the property.
                val requiredSteps = setOf(
                    OnboardingStep.TWO_FACTOR_ENROLLMENT,
                    OnboardingStep.REQUIRED_PASSWORD_RESET,
                    OnboardingStep.ORG_TERMS_CONDITIONS,
                    OnboardingStep.SECONDARY_LOGIN_SETUP,
                    OnboardingStep.HOME_PAGE_WELCOME,
                    OnboardingStep.SELF_SUBMITTED_PUSH_NOTIFICATIONS_SETUP
                )

                val onboardingStepsSet = onboardingSteps.toSet()

                // Converting the list to a set drops duplicates, which cannot change whether the
                // intersection is empty.
                return requiredSteps.intersect(onboardingStepsSet).isNotEmpty()
            }
        // These flags report only whether a lambda was supplied, not what it does.
        val hasBackButtonAction: Boolean
            get() = backButtonAction != null
        val hasCancelButtonAction: Boolean
            get() = cancelButtonAction != null
    }
}
