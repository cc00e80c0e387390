/*
 * Robolectric tests drive the login screen through a PortalDriver that is built on first use from
 * the empty Compose rule and closed after each test. Each test starts or signs in through the
 * driver, submits credentials and waits for text on screen. It then checks for one of two
 * outcomes: the main screen and the current person appear, or no person is set and no activity was
 * started. The secondary-login test sets up a passcode, biometrics and a passkey, then logs out
 * and taps each option on the login panel.
 */
package com.brivitra.patientengagement.authentication.login.activities

import android.app.KeyguardManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.component.util.getMyChartRefComponentAPI
import com.brivitra.patientengagement.homepage.HomeScreen
import com.brivitra.patientengagement.onboarding.OnboardingComponentAPI
import com.brivitra.patientengagement.stubs.host.PortalDriver
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.general.PersonProvider
import epic.mychart.android.library.utilities.AppPreferences
import epic.mychart.android.library.utilities.IntentLauncher
import java.security.KeyPairGenerator
import javax.crypto.Cipher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

/** The login screen logs the user in with username and password and the main screen shows the patient; then its secondary-login panel. */
@RunWith(AndroidJUnit4::class)
class LoginActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Lazy, so each test instance builds its own driver the first time the test touches it, bound
     * to this instance's rule.
     */
    private val driver by lazy { PortalDriver(rule) }

    @After
    fun stop() = driver.close()

    /**
     * Resolves the string from the driver's current activity, so the expected text comes from the
     * same resources the screen uses.
     */
    private fun text(id: Int) = driver.activity.getString(id)

    /**
     * Staying on the login screen means no person was loaded and the application has no queued
     * activity start; reading nextStartedActivity also takes that start off the queue.
     */
    private fun assertStaysOnLoginScreen() {
        assertNull(PersonProvider.instance)
        assertNull(shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity)
    }

    @Test
    fun logsInSeededUserAndShowsThePatient() {
        driver.start()
        val main = driver.logIn()
        assertTrue(main is ComponentActivity)
        assertEquals("Pat Jones", PersonProvider.getCurrentPerson()?.fullname)
        val home = HomeScreen(driver, main)
        // The message lists everything the home page shows, so a failure shows what appeared
        // instead of the name.
        assertTrue("the home page shows ${home.texts()}", home.texts().any { "Pat Jones" in it })
    }

    @Test
    fun wrongPasswordOrNoServerIsRefused() {
        driver.start()
        driver.submit(password = "wrong")
        driver.waitUntil("the refusal") { driver.shows(text(R.string.wp_login_invalid_credentials)) }
        assertStaysOnLoginScreen()

        // With the server stopped, the default credentials that worked before now produce the
        // server-error text rather than the invalid-credentials text.
        driver.server.stop()
        driver.submit()
        driver.waitUntil("the server error") { driver.shows(text(R.string.wp_login_server_error)) }
        assertStaysOnLoginScreen()
    }

    /** Passcode, biometric and a passkey made in the passkey set-up are offered after login; biometric and passkey log in, an unknown passkey is refused. */
    @Test
    fun secondaryLoginPanelOffersAndUsesWhatWasSetUp() {
        // The keyguard shadow reports a secure device before the passcode and biometric set-up
        // that follow.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        driver.signIn()
        driver.launch(getMyChartRefComponentAPI()!!.getNewPasscodeIntent(driver.activity))
        // onNode needs exactly one match, so this fails if the passcode screen shows no editable
        // field or more than one.
        rule.onNode(hasSetTextAction()).performTextReplacement("1234")
        rule.onNodeWithText("Finish").performClick()
        // The passcode screen finishing is taken as the passcode being saved.
        driver.waitUntil("the passcode saved") { driver.activity.isFinishing }
        getMyChartRefComponentAPI()!!.enableBiometrics(object : IOnboardingComponentAPI.IOnEnableBiometricsListener {
            override fun onSucceeded() {}
            override fun onFailed() {}
        })
        // Completes the pending biometric prompt with success, so the enable-biometrics flow can
        // go on.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // kept encrypted: a cipher that the biometric check did not unlock reads no credential
        driver.idle()
        // A fresh RSA key made outside the key store; a cipher initialised with it must read back
        // no stored token.
        val otherKey = KeyPairGenerator.getInstance("RSA").genKeyPair().private
        assertNull(AppPreferences.getDeviceBiometricLoginToken(AppPreferences.getSavedOrgId(),
            Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, otherKey) }))
        // The passkey is taken as registered once this set-up screen finishes after Create Passkey
        // is tapped.
        val o5 = driver.launch(OnboardingComponentAPI().getSecondaryLoginSetupActivityIntent(driver.activity))
        rule.onNodeWithText("Create Passkey").performClick()
        driver.waitUntil("the passkey registered") { o5.isFinishing }

        // Logs out, picks the organization, waits for the panel (the passcode option's text marks
        // it) and taps the option with the given string id.
        fun logOutAndTap(option: Int) {
            IntentLauncher.logout(driver.activity)
            driver.next("the login screen")
            driver.waitUntil("the organization list") { driver.shows("Riverside Health") }
            rule.onNodeWithText("Riverside Health").performClick()
            driver.waitUntil("the panel") { driver.shows(text(R.string.wp_login_login_with_passcode)) }
            rule.onNodeWithText(text(option)).performClick()
        }
        logOutAndTap(R.string.wp_login_login_with_biometrics)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        assertTrue(driver.next("the screen after biometric login") is ComponentActivity)
        logOutAndTap(R.string.wp_login_log_in_with_passkey)
        // Passkey login brings up no prompt, so the next screen follows the tap directly.
        assertTrue(driver.next("the screen after passkey login") is ComponentActivity)

        // Removing the user's passkeys on the fake server makes the same passkey unknown, so the
        // third login is refused.
        driver.server.state.getUser(PortalDriver.USERNAME).remove("passkeys")
        logOutAndTap(R.string.wp_login_log_in_with_passkey)
        driver.waitUntil("the refusal") { driver.shows(text(R.string.wp_login_invalid_credentials)) }
        assertStaysOnLoginScreen()
    }

    @Test
    fun emptyFieldIsRefusedBeforeAnyCall() {
        driver.start()
        // Covers three inputs: an empty username, a username of spaces only, and an empty
        // password; spaces count as empty.
        for ((username, password) in listOf("" to PortalDriver.PASSWORD, "  " to PortalDriver.PASSWORD, PortalDriver.USERNAME to "")) {
            driver.submit(username, password)
            // The log-in button stays disabled, so no request is sent.
            rule.onNodeWithText(text(R.string.wp_login_log_in)).assertIsNotEnabled()
            assertStaysOnLoginScreen()
        }
    }
}
