/*
 * Shows one Health Connect onboarding step through the onboarding component and records the result
 * in app preferences. The positive action finishes as completed when the Health Connect SDK is
 * available. Otherwise it opens the settings intent and checks the status again on return. The
 * negative and system back actions cancel, which stores a snooze date 30 days ahead unless a
 * future snooze date already exists. That stored date also sets the negative button text, and the
 * activity returns RESULT_OK or RESULT_CANCELED to its caller.
 */
package epic.mychart.android.library.externalaccounts.healthconnect

import android.content.Intent
import android.os.Bundle
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.health.connect.client.HealthConnectClient
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.general.CoreActivity
import epic.mychart.android.library.R
import epic.mychart.android.library.trackmyhealth.supportclasses.FlowsheetHelper
import epic.mychart.android.library.utilities.AppPreferences
import epic.mychart.android.library.utilities.DateUtil
import java.util.Calendar
import java.util.Date

internal class HealthConnectOnboardingActivity : CoreActivity() {
    /**
     * Resolved once per instance. If the provider returns null, renderOnboardingView draws
     * nothing, and the screen stays empty.
     */
    private val onboardingApi: IOnboardingComponentAPI? =
        ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Onboarding, IOnboardingComponentAPI::class.java)

    /**
     * Read from preferences only on first access, so the value stays fixed for this activity's
     * lifetime, even after finishOnboarding writes a new snooze date.
     */
    private val snoozeState: Boolean by lazy {
        computeSnoozed()
    }

    private fun isSnoozed() = snoozeState

    private fun dismissOnboarding() {
        finishOnboarding(false)
    }

    private fun connectHealthConnect() {
        // Hand off to Health Connect unless it is already available.
        val status = HealthConnectClient.getSdkStatus(this)
        // Any status other than available, including uninstalled or update required, opens the
        // settings intent. The activity stays open, and onActivityResult decides the outcome.
        if(status != HealthConnectClient.SDK_AVAILABLE) {
            val settingsIntent = HealthConnectUtils.createSettingsIntent()
            // Request code 2000 must match the check in onActivityResult, or returning from
            // settings would never finish onboarding.
            startActivityForResult(settingsIntent, 2000)
        }
        else {
            finishOnboarding(true)
        }
    }

    private fun finishOnboarding(onboardingActionCompleted: Boolean) {
        if(onboardingActionCompleted) {
            // The value comes first and the key second. The stored "1" marks onboarding as done.
            AppPreferences.putString(ONBOARDING_COMPLETE_VALUE, ONBOARDING_COMPLETE_KEY, false)
            setResult(RESULT_OK)
        }
        else {
            setResult(RESULT_CANCELED)

            // Snooze logic.
            // A new snooze date is only stored when not already snoozed.
            if (!isSnoozed()) {
                // Snooze the onboarding for 30 days.
                val snoozeDate = Calendar.getInstance().run {
                    // Calendar.add rolls over into the next month, so a dismissal on day 10 of a
                    // 31-day month gives day 9 of the following month.
                    time = Date()
                    add(Calendar.DATE, 30)
                    time
                }
                val dateString = DateUtil.formatDate(
                    this,
                    snoozeDate,
                    DateUtil.DateFormatType.SERVER
                )
                // When formatting yields an empty string, nothing is stored, so a later launch is
                // not treated as snoozed.
                if (dateString.isNotEmpty()) {
                    AppPreferences.putString(
                        dateString,
                        ONBOARDING_SNOOZE_KEY,
                        false
                    )
                }
            }
        }

        // Reached on both branches, so every finish path sets a result before closing.
        finish()
    }

    @Composable
    fun renderOnboardingView() {
            val context = LocalContext.current

            // Positive button text follows the Health Connect install state.
            val positiveButton = when(HealthConnectUtils.getSdkStatus(context)) {
                HealthConnectUtils.HealthConnectSdkStatus.AVAILABLE -> context.getString(R.string.wp_health_connect_onboarding_positive_button_text)
                HealthConnectUtils.HealthConnectSdkStatus.UNINSTALLED -> context.getString(R.string.wp_install_health_connect_button)
                HealthConnectUtils.HealthConnectSdkStatus.UPDATE_REQUIRED -> context.getString(R.string.wp_update_health_connect_button)
                else -> FlowsheetHelper.getHealthLinksButtonText(context, true)
            }
            // A future snooze date means the user has already deferred once, so the button offers
            // a plain dismiss. Pressing it keeps the existing date rather than extending it.
            val negativeButton = if(isSnoozed()) context.getString(R.string.wp_generic_dismiss) else context.getString(R.string.wp_health_connect_onboarding_negative_button_text)

            // The negative button and system back both call dismissOnboarding, so either one
            // cancels and may snooze.
            val details = IOnboardingComponentAPI.OnboardingDetails(
                IOnboardingComponentAPI.OnboardingStep.HEALTH_CONNECT,
                listOf(IOnboardingComponentAPI.OnboardingStep.HEALTH_CONNECT),
                context.getString(R.string.wp_health_connect_onboarding_title),
                headerImage = R.drawable.wp_health_connect_app,
                bodyCaption = context.getString(R.string.wp_health_connect_onboarding_caption),
                bodyContent = context.getString(R.string.wp_health_connect_onboarding_content),
                positiveButtonAction = {this.connectHealthConnect()},
                positiveButtonText = positiveButton,
                negativeButtonText = negativeButton,
                negativeButtonAction = {this.dismissOnboarding()},
                systemBackButtonAction = {this.dismissOnboarding()},
                showProgressIndicator = false,
            )
            onboardingApi?.OnboardingStepView(details)
    }



    /**
     * The stored string is parsed in SERVER format. If parseDate gives null, or the date is not
     * strictly after now, the result is false, so a date equal to the current moment is not
     * snoozed.
     */
    private fun computeSnoozed(): Boolean {
        // Is there a saved date?
        val savedSnoozeDate = DateUtil.parseDate(
            AppPreferences.getString(ONBOARDING_SNOOZE_KEY, false),
            DateUtil.DateFormatType.SERVER
        )

        // If there is a saved date, is it in the future?
        // If yes, we're snoozed.
        val isSnoozed = (savedSnoozeDate != null && savedSnoozeDate > Date())
        return isSnoozed
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Return from starting HC app intent.
        if(requestCode == 2000) {
            // The status is checked again because the result code from settings is ignored. If
            // Health Connect is still unavailable, the step stays on screen, so the user can retry
            // or dismiss.
            val status = HealthConnectClient.getSdkStatus(this)
            if(status == HealthConnectClient.SDK_AVAILABLE) {
                finishOnboarding(true)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The screen is a single Compose view. renderOnboardingView reads the SDK status during
        // composition to choose the positive button text.
        setContentView(ComposeView(this).apply {
            setContent {
                Box {
                    renderOnboardingView()
                }
            }
        })
    }

    override fun onStart() {
        super.onStart()
        // Hidden on each start, so the action bar stays hidden after returning from the settings
        // intent.
        supportActionBar?.hide()
    }

    companion object {
        /**
         * The snooze key holds a SERVER-format date string, and the complete key holds
         * ONBOARDING_COMPLETE_VALUE.
         */
        private const val ONBOARDING_SNOOZE_KEY =
            "epic.mychart.android.library.healthlinks#SNOOZE_DATE"
        private const val ONBOARDING_COMPLETE_KEY =
            "epic.mychart.android.library.healthlinks#ONBOARDING_COMPLETE"
        private const val ONBOARDING_COMPLETE_VALUE = "1"
    }
}
