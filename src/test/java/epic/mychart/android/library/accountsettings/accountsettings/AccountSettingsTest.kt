/*
 * Runs the account settings screens end to end against the stub server through PortalDriver:
 * setting, changing and turning off a passcode, a passcode save the server refuses, turning off
 * detailed push notifications, and turning off appointment arrival. onScreen opens a settings
 * screen and waits for it to finish, so its result and side effects can be checked. passcodeLogin
 * checks a passcode through the hosting application, without the login UI, and returns one of the
 * AppPreferences statuses imported as SUCCEEDED, FAILED and NOT_SET. Each test signs in first. The
 * lazy driver and push handler are built on first use, and the driver is closed after every test.
 */
package epic.mychart.android.library.accountsettings.accountsettings

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication
import com.brivitra.patientengagement.core.component.util.getMyChartRefComponentAPI
import com.brivitra.patientengagement.core.webservice.annotation.TokenType
import com.brivitra.patientengagement.homepage.HomeScreen
import com.brivitra.patientengagement.onboarding.OnboardingComponentAPI
import com.brivitra.patientengagement.stubs.host.PortalDriver
import com.brivitra.patientengagement.stubs.host.PortalDriver.Companion.USERNAME
import com.brivitra.patientengagement.stubs.server.PushHandler
import epic.mychart.android.library.accountsettings.accountsettings.appointmentarrival.DisableAppointmentArrivalFragment
import epic.mychart.android.library.accountsettings.accountsettings.passcode.PasscodeCapturedWorkflowFragment
import epic.mychart.android.library.accountsettings.accountsettings.pushnotifications.DisableDetailedPushNotificationsFragment
import epic.mychart.android.library.general.PersonProvider
import epic.mychart.android.library.location.AppointmentArrivalMonitoringManager
import epic.mychart.android.library.pushnotifications.RegistrationIntentService
import epic.mychart.android.library.utilities.AppPreferences
import epic.mychart.android.library.utilities.AppPreferences.PASSCODE_LOGIN_FAILED as FAILED
import epic.mychart.android.library.utilities.AppPreferences.PASSCODE_LOGIN_NOT_SET as NOT_SET
import epic.mychart.android.library.utilities.AppPreferences.PASSCODE_LOGIN_SUCCEEDED as SUCCEEDED
import epic.mychart.android.library.utilities.IntentLauncher
import epic.mychart.android.library.utilities.LocationUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * A passcode set (the device registered with the server), changed and turned off; a wrong passcode is refused.
 * Detailed push turned off with the server. Appointment arrival turned off, its monitoring stopped.
 */
@RunWith(AndroidJUnit4::class)
class AccountSettingsTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val driver by lazy { PortalDriver(rule) }
    private val push by lazy { driver.server.getHandler(PushHandler::class.java) }

    @After
    fun stop() = driver.close()

    /** Brings up the screen [intent] opens, lets the user [act] on it and waits until it closes. */
    private fun onScreen(intent: Intent, act: () -> Unit): Activity {
        val screen = driver.launch(intent)
        act()
        // The wait is on isFinishing, so act must end with the tap that closes the screen. The
        // activity is returned so the caller can read its result through the shadow.
        driver.waitUntil("the screen closed") { screen.isFinishing }
        return screen
    }

    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * Targets the single node that accepts text input; onNode fails if the screen shows none or
     * several.
     */
    private fun enter(passcode: String) = rule.onNode(hasSetTextAction()).performTextReplacement(passcode)

    /**
     * Checks against the saved organization. The !! requires the application to provide the
     * hosting interface's instance.
     */
    private fun passcodeLogin(passcode: String) = IAuthenticationComponentHostingApplication.getInstance()!!
        .tryPasscodeLogin(driver.activity, AppPreferences.getSavedOrgId(), passcode)

    @Test
    fun a1_passcodeSetChangedAndTurnedOff() {
        driver.signIn()
        val set = onScreen(getMyChartRefComponentAPI()!!.getNewPasscodeIntent(driver.activity)) {
            enter("123")
            // Three digits keep Finish disabled; the fourth digit enables it.
            rule.onNodeWithText("Finish").assertIsNotEnabled()
            enter("1234")
            tap("Finish")
        }
        assertEquals(Activity.RESULT_OK, shadowOf(set).resultCode)
        // Setting the passcode also registered the device on the server, under the device name the
        // test environment reports.
        assertEquals("robolectric", push.getDevice(USERNAME, AppPreferences.id())!!["DeviceName"])
        // Both checks run in order, so the list ties the right passcode to success and a wrong one
        // to failure.
        assertEquals(listOf(SUCCEEDED, FAILED), listOf(passcodeLogin("1234"), passcodeLogin("4321")))

        onScreen(PasscodeCapturedWorkflowFragment.createIntent(driver.activity, PasscodeCapturedWorkflowFragment.PasscodeSettingType.Update)) {
            tap("Change passcode")
            enter("5678")
            tap("Finish")
        }
        assertEquals("Your passcode was changed.", ShadowToast.getTextOfLatestToast())

        // The user signs in again with the passcode: the old one is refused, the new one signs in.
        IntentLauncher.logout(driver.activity)
        driver.next("the login screen")
        // The organization list loads asynchronously, so the test waits for a node containing the
        // name before tapping it. Substring matching lets the row carry other text as well.
        driver.waitUntil("the organization list") { rule.onAllNodesWithText("Riverside Health", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Riverside Health", substring = true).performClick()
        tap("Log in with passcode")
        enter("1234")
        tap("Log in")
        // A wrong passcode leaves the user on the login screen with the refusal text, so the new
        // passcode goes into the same field.
        driver.waitUntil("the refusal") { rule.onAllNodesWithText("That passcode is not right.").fetchSemanticsNodes().isNotEmpty() }
        enter("5678")
        tap("Log in")
        driver.next("the screen after login")
        assertEquals(USERNAME, PersonProvider.instance!!.username)

        onScreen(PasscodeCapturedWorkflowFragment.createIntent(driver.activity, PasscodeCapturedWorkflowFragment.PasscodeSettingType.Update)) {
            tap("Turn off passcode")
        }
        // Turning the passcode off removes both the passcode check and the organization's saved
        // device login token.
        assertEquals(NOT_SET, passcodeLogin("5678"))
        assertNull(AppPreferences.getDeviceLoginToken(AppPreferences.getSavedOrgId()))
    }

    /** A registration the server refuses (the session ended) keeps the user on the entry screen and saves no passcode. */
    @Test
    fun a1_refusedRegistrationSavesNoPasscode() {
        driver.signIn()
        // Closing the server session for the user's OAuth2 token makes the registration that the
        // Finish tap sends fail.
        driver.server.state.closeSession(PersonProvider.getCurrentUser()!!.getToken(TokenType.OAuth2))
        val screen = driver.launch(getMyChartRefComponentAPI()!!.getNewPasscodeIntent(driver.activity))
        enter("1234")
        tap("Finish")
        driver.waitUntil("the failure toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("The passcode could not be saved. Try again later.", ShadowToast.getTextOfLatestToast())
        // The screen is launched directly, not through onScreen, because it must stay open after
        // the failure.
        assertFalse(screen.isFinishing)
        assertEquals(NOT_SET, passcodeLogin("1234"))
    }

    /** Detailed push turned on in its onboarding, then off in the settings: the server hears both. */
    @Test
    fun a2_detailedPushTurnedOffWithServer() {
        driver.signIn()
        driver.runEnqueuedWork(RegistrationIntentService::class.java) // the device registration the login enqueued
        // Gives an empty map while the server has no such device, so the waits below can index it
        // without a null check.
        val device = { push.getDevice(USERNAME, AppPreferences.id()) ?: emptyMap() }
        driver.waitUntil("the device registered") { device().isNotEmpty() }
        driver.launch(OnboardingComponentAPI().getDetailedPushNotificationsSetupActivity(driver.activity, PersonProvider.userContext!!))
        tap("Next")
        tap("Turn On")
        // The onboarding's Turn On must first reach the server as status 1, so the later change to
        // 0 can be seen to come from the settings screen.
        driver.waitUntil("detailed push on") { device()["DetailedPNStatus"] == "1" }

        val screen = onScreen(DisableDetailedPushNotificationsFragment.createIntent(driver.activity)) { tap("Turn off") }
        driver.waitUntil("the server told") { device()["DetailedPNStatus"] == "0" }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    /** The patient turned arrival on in the onboarding that opens after login, on a phone with a screen lock; then turns it off. */
    @Test
    fun a3_arrivalTurnedOffMonitoringStopped() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Location permissions, including background, and a secure lock screen are set before
        // sign-in, because the arrival onboarding opens right after login.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        HomeScreen(driver, driver.signIn())
        driver.next("the arrival onboarding")
        tap("Begin")
        tap("Allow")
        driver.waitUntil("the appointment watched") { AppointmentArrivalMonitoringManager.getCurrentArrivalAppointment(app) != null }

        val screen = onScreen(DisableAppointmentArrivalFragment.createIntent(driver.activity)) { tap("Turn off") }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // Turning arrival off clears both the feature setting and the watched appointment.
        assertFalse(LocationUtil.isFeatureSettingEnabled())
        assertNull(AppointmentArrivalMonitoringManager.getCurrentArrivalAppointment(app))
    }
}
