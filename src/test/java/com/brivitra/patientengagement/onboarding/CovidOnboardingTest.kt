/*
 * Gives the first patient the COVID-19 security point on the server and signs in. It then checks
 * that the status fragment is refused for the second patient but built for the current one. The
 * fragment is launched inside a component activity, and the test pages from the status step to the
 * confirmation and presses the enable button. That press must send exactly one completion
 * broadcast through the app's broadcast manager and finish the screen.
 */
package com.brivitra.patientengagement.onboarding

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.infectioncontrol.fragments.CovidBroadcastKeys
import com.brivitra.patientengagement.infectioncontrol.fragments.CovidOnboardingStatusFragment
import com.brivitra.patientengagement.stubs.host.PortalDriver
import com.brivitra.patientengagement.stubs.host.PortalDriver.Companion.USERNAME
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.general.PersonProvider
import epic.mychart.android.library.prelogin.WebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** For a patient with COVID-19 access, the status step, then the confirmation, whose enable button broadcasts. */
@RunWith(AndroidJUnit4::class)
class CovidOnboardingTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun statusThenConfirmationThenEnableBroadcast() = PortalDriver(rule).use { driver ->
        driver.server.state.getPatients(USERNAME)[0].asJsonObject.getAsJsonArray("securityPoints").add("COVID19")
        driver.signIn()
        val user = PersonProvider.instance!!
        // Builds a patient context for the second patient on the account, who has no such point.
        val sam = ContextProvider.getInstance().getPatientContext(WebServer.currentServer, user, user.getPatientAt(1))
        assertNull(CovidOnboardingStatusFragment.newInstance(sam)) // no COVID-19 access
        val received = mutableListOf<Intent>()
        // The receiver is registered before the screen is launched so the broadcast sent by Turn
        // On is caught.
        BroadcastManager.registerReceiver(driver.activity, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received += intent
            }
        }, IntentFilter(CovidBroadcastKeys.ENABLE_COVID_19_COMPLETE))
        // newInstance returns null without access, so the !! here relies on the current patient
        // holding the point.
        val screen = driver.launch(ComponentActivity.makeIntent(driver.activity, CovidOnboardingStatusFragment.newInstance(PersonProvider.patientContext!!)!!))

        rule.onNodeWithText("See your vaccination record and show it when needed.").assertExists()
        rule.onNodeWithContentDescription("Step 1 of 2").assertExists()
        rule.onNodeWithText("Next").performClick()
        rule.onNodeWithText("Your vaccinations").assertExists()
        rule.onNodeWithContentDescription("Step 2 of 2").assertExists()
        // There are only two steps, and no test-results step is shown.
        rule.onNodeWithText("Your test results").assertDoesNotExist()
        rule.onNodeWithText("Turn On").performClick()
        // Idling lets the broadcast be delivered before the count is checked.
        driver.idle()

        assertEquals(1, received.size)
        assertTrue(screen.isFinishing)
    }
}
