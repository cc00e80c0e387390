/*
 * Signs in and runs the push registration job so the server knows this device. It then launches
 * the detailed notifications setup screen from the onboarding API. Paging through its two pages
 * and pressing Turn On must set the device's detailed status on the server to "1", show a
 * confirmation toast, and finish the screen.
 */
package com.brivitra.patientengagement.onboarding

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.stubs.host.PortalDriver
import com.brivitra.patientengagement.stubs.host.PortalDriver.Companion.USERNAME
import com.brivitra.patientengagement.stubs.server.PushHandler
import epic.mychart.android.library.general.PersonProvider
import epic.mychart.android.library.utilities.AppPreferences
import epic.mychart.android.library.pushnotifications.RegistrationIntentService
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/** After login, the two pages, then Turn On turns detailed notifications on with the server. */
@RunWith(AndroidJUnit4::class)
class DetailedPushNotificationsOnboardingActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun turnOnTurnsDetailedPushOnWithTheServer() = PortalDriver(rule).use { driver ->
        driver.signIn()
        // Runs that job now; the device lookup below waits for its result.
        driver.runEnqueuedWork(RegistrationIntentService::class.java) // the push registration the login enqueued
        val push = driver.server.getHandler(PushHandler::class.java)
        // Devices are keyed by username and this install's id, the same pair the status check uses
        // later.
        driver.waitUntil("the device registered") { push.getDevice(USERNAME, AppPreferences.id()) != null }
        val onboarding = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Onboarding, IOnboardingComponentAPI::class.java)!!
        // Both the API and the returned intent are asserted non-null with !!, so a missing
        // onboarding component fails here.
        val screen = driver.launch(onboarding.getDetailedPushNotificationsSetupActivity(driver.activity, PersonProvider.userContext!!)!!)

        rule.onNodeWithText("Get more from your notifications").assertExists()
        rule.onNodeWithText("Next").performClick()
        rule.onNodeWithText("What you will see").assertExists()
        rule.onNodeWithText("Turn On").performClick()

        // The status is compared as the string "1", not a number.
        driver.waitUntil("the server told") { push.getDevice(USERNAME, AppPreferences.id())?.get("DetailedPNStatus") == "1" }
        driver.waitUntil("the confirmation") { ShadowToast.getTextOfLatestToast() == "Detailed notifications are turned on." }
        assertTrue(screen.isFinishing)
    }
}
