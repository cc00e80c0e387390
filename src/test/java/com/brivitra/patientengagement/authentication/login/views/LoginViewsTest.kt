/*
 * Renders the login's Compose pieces with createHostedComposeRule and records each callback's name
 * in calls, so the order of clicks can be compared as one list. secondaryLogin sets up
 * SecondaryLoginContainer with a single organization login button and switchable flags. The footer
 * test drives ActionButtonsContainer through mutableStateOf values, so flipping enabled and
 * canLaunchSignUp recomposes the same content without a second setContent.
 */
package com.brivitra.patientengagement.authentication.login.views

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivitra.patientengagement.authentication.login.models.LoginMode
import com.brivitra.patientengagement.authentication.login.models.OrganizationCardViewModel
import com.brivitra.patientengagement.core.compose.createHostedComposeRule
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The secondary-login panel and the login footer row. */
@RunWith(AndroidJUnit4::class)
class LoginViewsTest {
    @get:Rule
    val rule = createHostedComposeRule()

    /**
     * Shared by every callback; each test instance starts it empty.
     */
    private val calls = mutableListOf<String>()

    /**
     * Only the three button flags and isLoading vary; the username, the organization login method
     * and the other settings are fixed.
     */
    private fun secondaryLogin(hasBiometrics: Boolean, hasPasscode: Boolean, hasPasskey: Boolean, isLoading: Boolean = false) =
        rule.setContent {
            SecondaryLoginContainer(
                hasBiometrics = hasBiometrics,
                hasPasscode = hasPasscode,
                hasPasskey = hasPasskey,
                onBiometricLoginSelected = { calls += "biometrics" },
                onEditSelected = { calls += "edit" },
                onPasscodeLoginSelected = { calls += "passcode" },
                onPasskeyLoginSelected = { calls += "passkey" },
                username = "pat.jones",
                loginMethods = listOf(OrganizationCardViewModel.LoginMethodModel("Riverside sign-on", null, ButtonTone.NEUTRAL) { calls += "org" }),
                transitionModeForAXFocus = LoginMode.Secondary,
                isLoading = isLoading,
                isEnabled = true,
                isPasskeyEnabled = false,
                theme = null
            )
        }

    @Test
    fun secondaryLoginShowsTheButtonsItsFlagsAskForAndEachCallsItsAction() {
        secondaryLogin(hasBiometrics = true, hasPasscode = false, hasPasskey = true)

        // hasPasscode is false, so the passcode button must not be in the tree at all.
        rule.onNodeWithText("Log in with passcode").assertDoesNotExist()
        // The edit control is found by its content description, which joins the username with
        // "Edit username".
        rule.onNodeWithContentDescription("pat.jones, Edit username").performClick()
        rule.onNodeWithText("Log in with passkey").performClick()
        rule.onNodeWithText("Log in with biometrics").performClick()
        rule.onNodeWithText("Riverside sign-on").performClick()
        // The list follows the click order, so each button called its own action once and no
        // other.
        assertEquals(listOf("edit", "passkey", "biometrics", "org"), calls)
    }

    @Test
    fun passkeyButtonIsLockedWhileVerifying() {
        secondaryLogin(hasBiometrics = false, hasPasscode = false, hasPasskey = true, isLoading = true)
        // With isLoading the passkey button reads "Verifying…" and is disabled, so the click must
        // reach no callback.
        rule.onNodeWithText("Verifying…").assertIsNotEnabled().performClick()
        assertEquals(emptyList<String>(), calls)
    }

    @Test
    fun footerRowButtonsFollowTheirFlagsAndIgnoreClicksWhenDisabled() {
        // State objects let the test change the parameters after setContent; each change
        // recomposes the row.
        val enabled = mutableStateOf(true)
        val canLaunchSignUp = mutableStateOf(true)
        rule.setContent {
            ActionButtonsContainer(
                hasSupportOptions = true,
                canLaunchSignUp = canLaunchSignUp.value,
                onSignUpSelected = { calls += "sign up" },
                onNeedHelpSelected = { calls += "help" },
                enabled = enabled.value,
                modifier = Modifier
            )
        }
        rule.onNodeWithText("Need help?").performClick()
        rule.onNodeWithText("Sign up").performClick()
        assertEquals(listOf("help", "sign up"), calls)

        // With enabled false both buttons are still found, since performClick fails on a missing
        // node, yet their clicks add nothing to calls.
        enabled.value = false
        rule.onNodeWithText("Need help?").performClick()
        rule.onNodeWithText("Sign up").performClick()
        assertEquals(listOf("help", "sign up"), calls)

        // canLaunchSignUp false must remove the sign-up button from the tree.
        canLaunchSignUp.value = false
        rule.onNodeWithText("Sign up").assertDoesNotExist()
    }
}
