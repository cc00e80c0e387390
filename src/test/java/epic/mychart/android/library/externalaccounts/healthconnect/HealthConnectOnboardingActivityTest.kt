/*
 * Tests the Health Connect onboarding screen as the flowsheet list starts it.
 * openFromFlowsheetList builds the needed state through the UI. With Health Connect unavailable it
 * links Google Fit on Health Links, removes that link on the server, logs out and back in, then
 * opens the list and takes the onboarding the list starts. Each test presses one onboarding button
 * and checks the result code and whether onboarding is still due. Through returnResult it also
 * checks what the list does with that result. The shadow's SDK status decides which button the
 * onboarding offers and when an install counts as done.
 */
package epic.mychart.android.library.externalaccounts.healthconnect

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.IntentCompat
import androidx.health.connect.client.HealthConnectClient
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivitra.patientengagement.core.mychartweb.Parameter
import com.brivitra.patientengagement.stubs.healthconnect.ShadowHealthConnectClient
import com.brivitra.patientengagement.stubs.host.PortalDriver
import com.brivitra.patientengagement.stubs.server.ExternalAccountHandler
import epic.mychart.android.library.components.ComponentActivity
import com.brivitra.patientengagement.stubs.googlefit.ShadowGoogleSignIn
import android.view.View
import epic.mychart.android.library.R
import epic.mychart.android.library.utilities.IntentLauncher
import epic.mychart.android.library.trackmyhealth.fragments.FlowsheetListFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Health Connect onboarding, opened the way the flowsheet list opens it: the user linked Google Fit in Health Links
 * before Health Connect was on the phone, the organization's website then unlinked the phone, and at the next login
 * Health Connect (the stand-in) is there.
 */
@RunWith(AndroidJUnit4::class)
class HealthConnectOnboardingActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val driver by lazy { PortalDriver(rule) }

    @After
    fun stop() = driver.close()

    @Test
    fun connectCompletesOnboardingAndTheListOpensHealthLinksForHealthConnect() {
        val (list, onboarding) = openFromFlowsheetList()
        rule.onNodeWithText("Share your health data").assertExists()
        rule.onNodeWithText("Remind me later").assertExists()
        rule.onNodeWithText("Connect").performClick()

        // Connect finishes the screen with RESULT_OK and leaves onboarding no longer due.
        assertTrue(onboarding.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(onboarding).resultCode)
        assertFalse(HealthConnectUtils.shouldShowOnboarding(onboarding))
        // Given RESULT_OK, the list opens Health Links; the !! fails the test if it opens nothing.
        val healthLinks = returnResult(list, onboarding)!!
        // The parameters travel as a parcelable list under "queryparameters"; IntentCompat reads
        // it the same way on every API level.
        val parameters = IntentCompat.getParcelableArrayListExtra(healthLinks, "queryparameters", Parameter::class.java)!!
        assertTrue(parameters.any { it.name == "sourceWorkflow" && it.value == "HealthConnectOnboarding" })
    }

    /** Refused: snoozed for 30 days (a second refusal keeps the date), and the list asks about the Google Fit link. */
    @Test
    fun remindMeLaterSnoozesAndTheListAsksAboutGoogleFit() {
        val (list, onboarding) = openFromFlowsheetList()
        rule.onNodeWithText("Remind me later").performClick()

        // Remind me later also finishes, but with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(onboarding).resultCode)
        assertFalse(HealthConnectUtils.shouldShowOnboarding(onboarding))
        // On a cancel the list opens no screen; it shows the dialog checked next instead.
        assertNull(returnResult(list, onboarding))
        // The dialog reports the Google Fit link that the server dropped in openFromFlowsheetList.
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Google Fit is connected to your account, but this device stopped syncing it.",
            dialog.findViewById<TextView>(android.R.id.message).text.toString())
        dialog.dismiss()

        // A copy of the same intent shows the onboarding a second time, now offering Dismiss
        // instead of Remind me later.
        val again = driver.launch(Intent(onboarding.intent))
        rule.onNodeWithText("Dismiss").performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).resultCode)
    }

    /** Health Connect must be installed first: the user is sent to its settings; the onboarding ends once it is there. */
    @Test
    fun installHandsOffToHealthConnectAndFinishesWhenItIsThere() {
        // With a provider update required, the onboarding offers Install rather than Connect.
        ShadowHealthConnectClient.sdkStatus = HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED
        val (_, onboarding) = openFromFlowsheetList()
        rule.onNodeWithText("Install Health Connect").performClick()

        // The onboarding hands off to Health Connect's settings with a result expected back.
        val settings = shadowOf(onboarding).nextStartedActivityForResult
        assertEquals(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS, settings.intent.action)
        shadowOf(onboarding).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        // Still unavailable, so returning from settings leaves the onboarding open.
        assertFalse(onboarding.isFinishing)

        ShadowHealthConnectClient.sdkStatus = HealthConnectClient.SDK_AVAILABLE
        // The same CANCELED result now finishes with RESULT_OK, so the SDK status decides the
        // outcome, not the result code.
        shadowOf(onboarding).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        assertTrue(onboarding.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(onboarding).resultCode)
    }

    private fun openFromFlowsheetList(): Pair<Activity, Activity> {
        // Saved so that a status a test set before calling (the install test) applies again once
        // Google Fit is linked.
        val status = ShadowHealthConnectClient.sdkStatus
        // Unavailable, so Health Links offers Google Fit.
        ShadowHealthConnectClient.sdkStatus = HealthConnectClient.SDK_UNAVAILABLE
        val links = driver.openHealthLinks(R.id.wp_google_fit_connection_container)
        links.findViewById<View>(R.id.wp_google_fit_connection_container).performClick()
        // Answers the Google sign-in as accepted.
        ShadowGoogleSignIn.answerSignIn(links, true)
        // The disconnect button being shown marks the link as made; waits up to 5000 ms.
        driver.waitUntil("the Google Fit link", 5000) { links.findViewById<View>(R.id.wp_health_links_disconnect_button)?.isShown == true }
        ShadowHealthConnectClient.sdkStatus = status
        // Pops the sign-in screen, so later nextStartedActivity calls see only what comes after.
        shadowOf(links).nextStartedActivity // the sign-in screen, answered
        // Removed on the server only, so at the next login the app and the server disagree about
        // the Google Fit link.
        driver.server.getHandler(ExternalAccountHandler::class.java).getLink(PortalDriver.USERNAME, 0).devices.remove("GoogleFit") // unlinked at the website
        IntentLauncher.logout(links)
        driver.next("the login screen")
        driver.logIn()
        val list = driver.launch(ComponentActivity.makeIntent(driver.activity, FlowsheetListFragment.newInstance()))
        // The list starts the onboarding itself; next returns that activity.
        val onboarding = driver.next("the Health Connect onboarding")
        assertEquals(HealthConnectOnboardingActivity::class.java, onboarding.javaClass)
        return list to onboarding
    }

    /** Hands the onboarding's result back to the list. @return the screen the list opens then, if any */
    private fun returnResult(list: Activity, onboarding: Activity): Intent? {
        // Delivers the result code and data as the system would on return.
        shadowOf(list).receiveResult(onboarding.intent, shadowOf(onboarding).resultCode, shadowOf(onboarding).resultIntent)
        // Lets the list act on the result before its started activities are read.
        driver.idle()
        // Null when the list started nothing.
        return shadowOf(list).nextStartedActivity
    }
}
