package com.brivitra.patientengagement.onboarding

import android.app.Activity
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivitra.patientengagement.core.pushnotifications.IEnableDetailedPushCallback
import com.brivitra.patientengagement.core.session.ContextProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** O3: the two pages, then turning detailed notifications on through the ref component. */
@RunWith(AndroidJUnit4::class)
class DetailedPushNotificationsOnboardingActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun turnOnAsksTheRefComponentToEnableDetailedPush() {
        val ref = registerAppComponents()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val userContext = ContextProvider.getInstance().getUserContext(null, null)
        val intent = OnboardingComponentAPI().getDetailedPushNotificationsSetupActivity(context, userContext)
        lateinit var activity: Activity
        val scenario = ActivityScenario.launch<Activity>(intent).onActivity { activity = it }

        rule.onNodeWithText("Get more from your notifications").assertExists()
        rule.onNodeWithText("Next").performClick()
        rule.onNodeWithText("What you will see").assertExists()
        rule.onNodeWithText("Turn On").performClick()

        val args = ref.args("enableDetailedPush")
        assertEquals(userContext, args[1])
        assertEquals(true, args[2])
        assertTrue(activity.isFinishing)
        (args[3] as IEnableDetailedPushCallback).onSuccess()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Detailed notifications are turned on.", ShadowToast.getTextOfLatestToast())
        scenario.close()
    }
}
