/*
 * Hosts the onboarding step view in a compose rule and drives it through the onboarding API's
 * broadcast methods. The API is given a mid-login step list, which the view uses to number its
 * step. The test then checks the positive button's action. It checks that the loading indicator
 * shows a spinner and disables the button until hidden, and that the disable and enable broadcasts
 * switch the button.
 */
package com.brivitra.patientengagement.onboarding

import android.os.Looper
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI.OnboardingDetails
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI.OnboardingStep
import com.brivitra.patientengagement.core.compose.createHostedComposeRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The step view other features show through the onboarding API, driven by its broadcasts. */
@RunWith(AndroidJUnit4::class)
class OnboardingStepViewTest {
    @get:Rule
    val rule = createHostedComposeRule()

    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    /**
     * Matches an indeterminate progress bar, which is the spinner.
     */
    private val spinner = hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)

    /**
     * The main looper is idled so the receiver runs, then the rule waits for recomposition. The
     * state must change before compose settles.
     */
    private fun broadcast(send: () -> Unit) {
        send()
        shadowOf(Looper.getMainLooper()).idle()
        rule.waitForIdle()
    }

    @Test
    fun stepWithMidLoginProgressDotsFollowsSpinnerAndButtonBroadcasts() {
        val api = OnboardingComponentAPI()
        // Three mid-login steps with SECONDARY_LOGIN_SETUP second, which is where "Step 2 of 3"
        // comes from.
        api.updateMidLoginOnboardingSteps(
            arrayListOf(OnboardingStep.TWO_FACTOR_ENROLLMENT, OnboardingStep.SECONDARY_LOGIN_SETUP, OnboardingStep.HOME_PAGE_WELCOME)
        )
        var clicks = 0
        rule.setContent {
            api.OnboardingStepView(
                OnboardingDetails(
                    currentStep = OnboardingStep.SECONDARY_LOGIN_SETUP,
                    onboardingSteps = emptyList(),
                    headerTitle = "Login set-up",
                    bodyCaption = "Log in faster",
                    bodyContent = "Use your fingerprint.",
                    positiveButtonText = "Turn On",
                    positiveButtonAction = { clicks++ },
                    showProgressIndicator = true
                )
            )
        }
        rule.onNodeWithText("Log in faster").assertExists()
        rule.onNodeWithContentDescription("Step 2 of 3").assertExists()
        rule.onNodeWithText("Turn On").assertIsEnabled().performClick()
        // One press moves clicks from 0 to 1.
        assertEquals(1, clicks)

        broadcast { api.showOnboardingLoadingIndicator(context) }
        rule.onNode(spinner).assertExists()
        // While the spinner shows, the button is disabled.
        rule.onNodeWithText("Turn On").assertIsNotEnabled()
        broadcast { api.hideOnboardingLoadingIndicator(context) }
        rule.onNode(spinner).assertDoesNotExist()
        rule.onNodeWithText("Turn On").assertIsEnabled()

        // The disable and enable broadcasts switch the button without the spinner being involved.
        broadcast { api.disablePositiveButton(context) }
        rule.onNodeWithText("Turn On").assertIsNotEnabled()
        broadcast { api.enablePositiveButton(context) }
        rule.onNodeWithText("Turn On").assertIsEnabled()
    }
}
