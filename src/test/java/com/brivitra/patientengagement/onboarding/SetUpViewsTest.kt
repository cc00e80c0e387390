/*
 * Drives two mid-login set-up screens of the onboarding component under Robolectric and checks how
 * each one finishes: with exactly one broadcast on its own completion action and with activity
 * result code 10000. Each test instance first gives the onboarding API both mid-login steps. Each
 * test then starts listening with receive() before its screen launches, so a broadcast sent as the
 * screen closes is caught. The push screen runs through ActivityScenario and the compose rule. The
 * secondary-login screen runs through PortalDriver after a sign-in, and the passcode screen's
 * result is handed back to it by hand.
 */
package com.brivitra.patientengagement.onboarding

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI.OnboardingStep
import com.brivitra.patientengagement.core.component.util.getMyChartRefComponentAPI
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.onboarding.views.PushNotificationSetUpView
import com.brivitra.patientengagement.stubs.host.PortalDriver
import com.brivitra.patientengagement.stubs.host.PortalDriver.Companion.USERNAME
import com.brivitra.patientengagement.stubs.server.PushHandler
import epic.mychart.android.library.accountsettings.accountsettings.passcode.PasscodeCapturedWorkflowFragment
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.utilities.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/** The mid-login set-up views of the app's onboarding component end with their broadcast and result 10000. */
@RunWith(AndroidJUnit4::class)
class SetUpViewsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * JUnit builds a fresh instance for each test, so this runs before either test launches a
     * screen. The !! throws during instance creation if no onboarding API is registered under the
     * key.
     */
    private val api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Onboarding, IOnboardingComponentAPI::class.java)!!.apply {
        updateMidLoginOnboardingSteps(arrayListOf(OnboardingStep.SECONDARY_LOGIN_SETUP, OnboardingStep.SELF_SUBMITTED_PUSH_NOTIFICATIONS_SETUP))
    }

    /**
     * Returns the live list that the receiver appends to, not a snapshot. Call it before the
     * screen that sends the broadcast starts, and read the size only after the main looper has
     * run.
     */
    private fun receive(action: String): MutableList<Intent> {
        val received = mutableListOf<Intent>()
        BroadcastManager.registerReceiver(context, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received += intent
            }
        }, IntentFilter(action))
        return received
    }

    @Test
    fun pushNotificationSetUpEndsAfterThePermissionAnswer() {
        val received = receive("com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_PUSH_NOTIFICATION_SETUP_COMPLETE")
        val scenario = ActivityScenario.launchActivityForResult<PushNotificationSetUpView>(api.getPushNotificationSetupActivityIntent(context)!!)
        lateinit var activity: Activity
        scenario.onActivity { activity = it }

        rule.onNodeWithText("Stay up to date").assertExists()
        rule.onNodeWithText("Continue").performClick()
        // Answers the POST_NOTIFICATIONS request that the Continue tap raised, passing false as
        // the grant flag.
        rule.answerPermissionRequest(activity, false, Manifest.permission.POST_NOTIFICATIONS)
        // Runs the work the answer posted to the main looper, including the broadcast and the
        // finish, so the checks below see their effects.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(getMyChartRefComponentAPI()!!.hasUserViewedNotificationsOnboarding())
        assertEquals(1, received.size)
        assertEquals(10000, scenario.result.resultCode)
        scenario.close()
    }

    @Test
    fun secondaryLoginSetUpEndsWhenThePasscodeIsSetOnThePasscodeScreen() = PortalDriver(rule).use { driver ->
        // a device without biometrics: the passcode is offered
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        driver.signIn()
        val received = receive("com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_SECONDARY_LOGIN_SETUP_COMPLETE")
        val setUp = driver.launch(api.getSecondaryLoginSetupActivityIntent(context)!!)

        rule.onNodeWithText("Set Passcode").performClick()
        val passcode = driver.next("the passcode screen")
        assertTrue(passcode is ComponentActivity)
        // single() throws if the screen holds no fragment or several, so this also pins the screen
        // to exactly one fragment.
        assertTrue((passcode as ComponentActivity).supportFragmentManager.fragments.single() is PasscodeCapturedWorkflowFragment)
        rule.onNode(hasSetTextAction()).performTextReplacement("1234")
        rule.onNodeWithText("Finish").performClick()
        // The passcode screen finishing is taken as the sign that the passcode was saved. Only
        // then is the server checked for a device under this user and the app's device id.
        driver.waitUntil("the passcode saved") { passcode.isFinishing }
        assertNotNull(driver.server.getHandler(PushHandler::class.java).getDevice(USERNAME, AppPreferences.id()))
        // Android hands the passcode screen's result back to the set-up view
        shadowOf(setUp).receiveResult(passcode.intent, shadowOf(passcode).resultCode, shadowOf(passcode).resultIntent)
        // Lets the set-up view act on the handed-back result, which is where the broadcast and the
        // result code checked below come from.
        driver.idle()

        assertEquals(1, received.size)
        // With a default of false, this passes only if the extra is present and true. The next
        // line uses a default of true, so a missing extra fails and only an explicit false passes.
        assertTrue(received[0].getBooleanExtra("IAuthenticationComponentAPI#EXTRA_SECONDARY_LOGIN_SETUP_WORKFLOW_COMPLETE", false))
        assertFalse(received[0].getBooleanExtra("IAuthenticationComponentAPI#EXTRA_SECONDARY_LOGIN_SETUP_PASSKEY_CREATED", true))
        assertEquals(10000, shadowOf(setUp).resultCode)
    }
}
