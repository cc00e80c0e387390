/*
 * An onboarding step screen that offers one secondary login method: a passkey when the
 * authentication component reports passkey login is available, otherwise biometrics when the
 * device supports them, otherwise a device passcode. Whichever path the user takes ends in
 * finishSetup. A failed attempt leaves the user on the screen. A success or a skip broadcasts
 * completion, sets result code 10000 and closes the activity. Progress dots arrive as an intent
 * extra and feed every variant of the step view. The biometric path pairs a
 * NotificationPromptTracker begin call with later onAppResumed calls.
 */
package com.brivitra.patientengagement.onboarding.views

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.lifecycleScope
import com.brivitra.patientengagement.core.compat.getExtra
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI
import com.brivitra.patientengagement.core.general.CoreActivity
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPEOrganization
import com.brivitra.patientengagement.core.session.PEThemeProvider
import com.brivitra.patientengagement.core.utilities.AlertUtil
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.onboarding.R
import com.brivitra.patientengagement.onboarding.util.NotificationPromptTracker
import kotlinx.coroutines.launch

class SecondaryLoginSetupView : CoreActivity() {
    /**
     * Resolved once when the activity is constructed. When it is null, both the biometric and the
     * passcode paths end as a failed setup, so the user stays on this screen.
     */
    private val myChartRefApi: IMyChartRefComponentAPI? =
        ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)
    /**
     * Stays null when the launching intent carries no dots extra. Each screen variant then falls
     * back to a one-item list holding only SECONDARY_LOGIN_SETUP.
     */
    private var progressDots: List<IOnboardingComponentAPI.OnboardingStep>? = null
    /**
     * Registered as a property initializer because the Activity Result API requires registration
     * before the activity reaches STARTED. Registering inside a click handler would throw.
     */
    private val setPasscodeLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onSetPasscodeResult(result)
        }
    /**
     * Read once at construction, so a later change to the organization context does not reach the
     * brand name shown on screen.
     */
    private val organization: IPEOrganization? =
        ContextProvider.getInstance().getOrganizationContext()?.getOrganization()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra is fetched as Any and then cast. The cast checks only that the value is a
        // List. The element type is not verified, so a list of the wrong kind would fail only when
        // an element is used.
        @Suppress("UNCHECKED_CAST")
        progressDots = intent.getExtra(
            "IOnboardingComponentAPI#EXTRA_MID_LOGIN_PROGRESS_DOTS",
            Any::class.java
        ) as List<IOnboardingComponentAPI.OnboardingStep>?

        setContent {
            Surface(modifier = Modifier.fillMaxSize()) {
                renderSetupContent()
            }
        }
    }

    /**
     * The branches are tried in order, so passkey wins over biometrics. If the authentication API
     * is null, both checks fail and the passcode screen is shown.
     */
    @Composable
    private fun renderSetupContent() {
        val context = LocalContext.current
        val authenticationApi = ComponentAPIProvider.getInstance().getComponentAPI(
            ComponentAPIKey.Authentication,
            IAuthenticationComponentAPI::class.java
        )
        // With no organization the name falls back to an empty string. The organization's own
        // brand name may still be null, and the passkey button then passes an empty string.
        val myChartBrandName: String? = if (organization != null) organization.myChartBrandName else ""
        // All three variants share the step, the progress dots, the skip button and a back action
        // that simply finishes. They differ in text, image and what the positive button starts.
        when {
            authenticationApi != null && authenticationApi.isPasskeyLoginAvailable -> {
                val details = IOnboardingComponentAPI.OnboardingDetails(
                    currentStep = IOnboardingComponentAPI.OnboardingStep.SECONDARY_LOGIN_SETUP,
                    onboardingSteps = this.progressDots ?: listOf(
                        IOnboardingComponentAPI.OnboardingStep.SECONDARY_LOGIN_SETUP
                    ),
                    headerTitle = context.getString(R.string.wp_onboarding_secondary_passkey),
                    headerImage = R.drawable.passkey_hero,
                    bodyCaption = context.getString(R.string.wp_onboarding_secondary_passkey_title),
                    bodyContent = context.getString(R.string.wp_onboarding_secondary_passkey_content),
                    positiveButtonText = context.getString(R.string.wp_onboarding_secondary_passkey_positive_button),
                    negativeButtonText = context.getString(R.string.wp_onboarding_skip_button),
                    backButtonAction = { finish() },
                    positiveButtonAction = { setupPasskey(context, myChartBrandName ?: "") },
                    negativeButtonAction = { skipSetup() },
                    showProgressIndicator = true,
                )
                OnboardingWorkflowStepView(details)
            }

            // Here the positive button does not enable biometrics directly. It first opens a
            // confirmation dialog through showBiometricPrompt.
            authenticationApi != null && authenticationApi.isBiometricAvailable(context) -> {
                val details = IOnboardingComponentAPI.OnboardingDetails(
                    currentStep = IOnboardingComponentAPI.OnboardingStep.SECONDARY_LOGIN_SETUP,
                    onboardingSteps = this.progressDots ?: listOf(
                        IOnboardingComponentAPI.OnboardingStep.SECONDARY_LOGIN_SETUP
                    ),
                    headerTitle = context.getString(R.string.wp_onboarding_secondary_biometrics),
                    headerImage = R.drawable.fingerprint_on_b,
                    bodyCaption = context.getString(R.string.wp_onboarding_secondary_biometrics_title),
                    bodyContent = context.getString(
                        R.string.wp_onboarding_secondary_biometrics_content,
                        myChartBrandName
                    ),
                    positiveButtonText = context.getString(R.string.wp_onboarding_secondary_biometrics_positive_button),
                    negativeButtonText = context.getString(R.string.wp_onboarding_skip_button),
                    backButtonAction = { finish() },
                    positiveButtonAction = { showBiometricPrompt(context) },
                    negativeButtonAction = { skipSetup() },
                    showProgressIndicator = true,
                )
                OnboardingWorkflowStepView(details)
            }

            else -> {
                val details = IOnboardingComponentAPI.OnboardingDetails(
                    currentStep = IOnboardingComponentAPI.OnboardingStep.SECONDARY_LOGIN_SETUP,
                    onboardingSteps = this.progressDots ?: listOf(
                        IOnboardingComponentAPI.OnboardingStep.SECONDARY_LOGIN_SETUP
                    ),
                    headerTitle = context.getString(R.string.wp_onboarding_secondary_passcode),
                    headerImage = R.drawable.phone_with_lock,
                    bodyCaption = context.getString(R.string.wp_onboarding_secondary_passcode_title),
                    bodyContent = context.getString(
                        R.string.wp_onboarding_secondary_passcode_content,
                        myChartBrandName
                    ),
                    positiveButtonText = context.getString(R.string.wp_onboarding_secondary_passcode_positive_button),
                    negativeButtonText = context.getString(R.string.wp_onboarding_skip_button),
                    backButtonAction = { finish() },
                    positiveButtonAction = { launchSetPasscode(context) },
                    negativeButtonAction = { skipSetup() },
                    showProgressIndicator = true,
                )
                OnboardingWorkflowStepView(details)
            }
        }
    }

    /**
     * Calls beginNotificationPrompt before the dialog appears. Dismissing the dialog calls
     * onAppResumed, so the tracker's begin call is matched even when the user backs out without
     * choosing either button. Choosing "add" leads to enableBiometrics. Choosing "cancel" counts
     * as a skip.
     */
    private fun showBiometricPrompt(context: Context) {
        NotificationPromptTracker.beginNotificationPrompt(context)
        val notificationDialogFragment = AlertUtil.makeAlert(
            this,
            PEThemeProvider.getCurrentTheme(),
            context.getString(R.string.wp_biometric_onboarding_add_title),
            getString(R.string.wp_biometric_onboarding_add_message),
            true
        )
        notificationDialogFragment.setPositiveButton(
            getString(R.string.wp_biometric_onboarding_new_title)
        ) { _, _ ->
            enableBiometrics(context)
        }
        notificationDialogFragment.setNegativeButton(
            getString(R.string.wp_biometric_onboarding_cancel_title)
        ) { _, _ ->
            skipSetup()
        }
        notificationDialogFragment.setOnDismissListener { _ ->
            NotificationPromptTracker.onAppResumed(context)
        }
        notificationDialogFragment.show(supportFragmentManager, null)
    }

    /**
     * Passes a null context, so finishSetup does not touch the tracker here. didSkipSetup set to
     * true makes finishSetup broadcast and close the screen even though setup did not succeed.
     */
    private fun skipSetup() {
        finishSetup(
            isSetupSuccessful = false,
            didSkipSetup = true,
            context = null,
            passkeyCreated = false
        )
    }

    /**
     * Without a user context the setup counts as failed without being skipped, so finishSetup
     * returns and the screen stays open.
     */
    private fun setupPasskey(context: Context, mychartName: String) {
        val userContext = getApplicationComponentAPI()?.userContext
        if (userContext == null) {
            finishSetup(
                isSetupSuccessful = false,
                didSkipSetup = false,
                context = context,
                passkeyCreated = false
            )
            return
        }
        // Runs in lifecycleScope, so the work is cancelled if the activity is destroyed first.
        // Comparing the call's result with true turns a null API or a false result into
        // passkeyCreated = false, which keeps the user on the screen. A true result broadcasts
        // passkeyCreated = true and closes it.
        lifecycleScope.launch {
            val passkeyCreated = ComponentAPIProvider.getInstance().getComponentAPI(
                ComponentAPIKey.Authentication,
                IAuthenticationComponentAPI::class.java
            )?.createPasskey(context, userContext, mychartName) == true
            finishSetup(
                isSetupSuccessful = passkeyCreated,
                didSkipSetup = false,
                context = context,
                passkeyCreated = passkeyCreated
            )
        }
    }

    private fun enableBiometrics(context: Context) {
        val iMyChartRefComponentAPI = myChartRefApi
        if (iMyChartRefComponentAPI == null) {
            finishSetup(
                isSetupSuccessful = false,
                didSkipSetup = false,
                context = context,
                passkeyCreated = false
            )
            return
        }
        // Each outcome passes the context on to finishSetup. As a result, onAppResumed can run
        // here as well as in the prompt's dismiss listener.
        iMyChartRefComponentAPI.enableBiometrics(object : IOnboardingComponentAPI.IOnEnableBiometricsListener {
            override fun onSucceeded() {
                finishSetup(
                    isSetupSuccessful = true,
                    didSkipSetup = false,
                    context = context,
                    passkeyCreated = false
                )
            }

            // Shows an error alert. Its OK button and its dismiss listener both report a failure
            // without a skip. finishSetup then only resumes the tracker and returns, leaving the
            // user free to retry or skip.
            override fun onFailed() {
                val theme = ContextProvider.getInstance().getOrganizationContext()?.getOrganization()?.theme
                val alertUtilFragment = AlertUtil.makeAlert(
                    context,
                    theme, null,
                    context.getString(R.string.wp_onboarding_secondary_biometrics_error),
                    true
                )
                alertUtilFragment.setOkButtonListener(context) { _, _ ->
                    finishSetup(
                        isSetupSuccessful = false,
                        didSkipSetup = false,
                        context = context,
                        passkeyCreated = false
                    )
                }
                alertUtilFragment.setOnDismissListener { _ ->
                    finishSetup(
                        isSetupSuccessful = false,
                        didSkipSetup = false,
                        context = context,
                        passkeyCreated = false
                    )
                }
                alertUtilFragment.show(supportFragmentManager, "BIO_ERROR_MSG")
            }
        })
    }

    /**
     * A missing MyChartRef API is reported as a failure with a null context. The screen stays open
     * and the tracker is not touched.
     */
    private fun launchSetPasscode(context: Context) {
        val iMyChartRefComponentAPI = myChartRefApi
        if (iMyChartRefComponentAPI == null) {
            finishSetup(
                isSetupSuccessful = false,
                didSkipSetup = false,
                context = null,
                passkeyCreated = false
            )
            return
        }
        setPasscodeLauncher.launch(iMyChartRefComponentAPI.getNewPasscodeIntent(context))
    }

    /**
     * Any result other than RESULT_OK, such as the user backing out of the passcode screen,
     * returns without calling finishSetup. The user is left on this step to try again or skip.
     */
    private fun onSetPasscodeResult(result: ActivityResult) {
        if (result.resultCode != Activity.RESULT_OK) {
            return
        }
        finishSetup(
            isSetupSuccessful = true,
            didSkipSetup = false,
            context = null,
            passkeyCreated = false
        )
    }

    /**
     * Public entry point that ends every path. Only the two flags decide whether the screen
     * closes. With success false and skip false it returns early. Tracing the cases: a skip gives
     * (false, true) and broadcasts with the passkey flag false. A created passkey gives (true,
     * false, context, true) and broadcasts with the passkey flag true. A biometric or passcode
     * success broadcasts with the passkey flag false.
     */
    fun finishSetup(
        isSetupSuccessful: Boolean,
        didSkipSetup: Boolean,
        context: Context?,
        passkeyCreated: Boolean
    ) {
        // Runs before the early return, so the tracker is resumed even for a failed attempt
        // whenever a context is passed.
        if (context != null) {
            NotificationPromptTracker.onAppResumed(context)
        }
        // A failed setup keeps the user on this screen
        if (!isSetupSuccessful && !didSkipSetup) {
            return
        }

        val intent = Intent("com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_SECONDARY_LOGIN_SETUP_COMPLETE")
        intent.putExtra("IAuthenticationComponentAPI#EXTRA_SECONDARY_LOGIN_SETUP_WORKFLOW_COMPLETE", true)
        intent.putExtra("IAuthenticationComponentAPI#EXTRA_SECONDARY_LOGIN_SETUP_PASSKEY_CREATED", passkeyCreated)
        // Sent before finish() so listeners learn the workflow is complete whether or not a
        // passkey was created. The completion extra is always true here.
        BroadcastManager.sendBroadcast(this, intent)

        // Returns the activity's own launching intent as the result data together with result code
        // 10000, then closes the activity.
        setResult(10000, getIntent())
        finish()
    }
}
