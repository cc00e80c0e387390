package com.brivitra.patientengagement.onboarding

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.ViewGroup
import android.widget.ListView
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivitra.patientengagement.authentication.login.activities.LoginActivity
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.component.util.getMyChartRefComponentAPI
import com.brivitra.patientengagement.core.locales.PELocale
import com.brivitra.patientengagement.onboarding.repository.EulaRepository
import com.brivitra.patientengagement.onboarding.repository.PrivacyPolicyRepository
import com.brivitra.patientengagement.stubs.host.PortalDriver
import epic.mychart.android.library.utilities.Preferences
import java.util.Locale
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The application and ref components as the onboarding screens see them; their implementation comes later. */
internal fun registerAppComponents(vararg answers: Pair<String, (Array<out Any?>) -> Any?>): RecordingComponent =
    RecordingComponent(mapOf<String, (Array<out Any?>) -> Any?>(
        "getAppName" to { "Patient Portal" },
        "areAnimationsDisabled" to { true },
        "getCurrentLocale" to { PELocale(Locale.US) }
    ) + answers)
        .apply {
            Preferences.initialize(ApplicationProvider.getApplicationContext())
            register(
                listOf(ComponentAPIKey.MyChartRef, ComponentAPIKey.Application),
                IMyChartRefComponentAPI::class.java,
                IApplicationComponentAPI::class.java
            )
        }

/** Answers the runtime permission request [activity] made last, after checking what it asked for. */
internal fun ComposeTestRule.answerPermissionRequest(activity: Activity, granted: Boolean, vararg expected: String) {
    waitForIdle()
    val request = shadowOf(activity).lastRequestedPermission
    assertArrayEquals(expected, request.requestedPermissions)
    val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(expected.size) { result })
    waitForIdle()
}

/** O1: pre-login onboarding, page by page; from the start, the organization picked on it is the login screen's. */
@RunWith(AndroidJUnit4::class)
class PreLoginOnboardingActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun pagesInOrderFromConsentToOrganizationSelection() {
        EulaRepository.setLastConsentInstant(null)
        PrivacyPolicyRepository.setLastConsentInstant(null)
        val orgSelection = Intent().setClassName("com.brivitra.patientengagement.core", "OrgSelectionActivity")
        val ref = registerAppComponents("getOrgSelectionIntent" to { orgSelection })
        lateinit var activity: Activity
        val scenario = ActivityScenario.launch(PreLoginOnboardingActivity::class.java).onActivity { activity = it }

        // welcome: Access is enabled only once both documents are consented to, which stores the consents
        rule.onNodeWithText("Access Patient Portal").assertIsNotEnabled()
        rule.onAllNodes(isToggleable()).apply {
            get(0).performClick()
            get(1).performClick()
        }
        rule.onNodeWithText("Access Patient Portal").assertIsEnabled().performClick()
        assertNotNull(EulaRepository.getLastConsentInstant())
        assertNotNull(PrivacyPolicyRepository.getLastConsentInstant())
        assertTrue(ref.called("moveToNextPage"))

        rule.onNodeWithText("Stay up to date").assertExists()
        rule.onNodeWithText("Continue").performClick()
        rule.answerPermissionRequest(activity, true, Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(ref.called("setNotificationOnboardingViewed"))

        rule.onNodeWithText("Keep Patient Portal active").assertExists()
        rule.onNodeWithText("Skip").performClick()
        assertTrue(ref.called("setAppHibernationOnboardingViewed"))

        rule.onNodeWithText("Check in when you arrive").assertExists()
        rule.onNodeWithText("Continue").performClick()
        rule.answerPermissionRequest(activity, false, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        assertTrue(ref.called("setLocationOnboardingViewed"))

        // the last page ends onboarding and opens organization selection
        rule.onNodeWithText("Find your organization").assertExists()
        rule.onNodeWithText("Choose Organization").performClick()
        assertTrue(activity.isFinishing)
        assertEquals(orgSelection, shadowOf(activity).nextStartedActivity)
        scenario.close()
    }

    @Test
    fun organizationPickedOnTheOnboardingIsTickedOnTheLoginScreen() = PortalDriver(rule).use { driver ->
        Settings.Global.putFloat(ApplicationProvider.getApplicationContext<Context>().contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        getMyChartRefComponentAPI()!!.run { setNotificationOnboardingViewed(); setAppHibernationOnboardingViewed(); setLocationOnboardingViewed() }
        driver.start(onboarded = false)
        rule.onAllNodes(isToggleable()).apply { get(0).performClick(); get(1).performClick() }
        rule.onNodeWithText("Access Patient Portal").performClick()
        rule.onNodeWithText("Choose Organization").performClick()
        val list = driver.next("the organization list").findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        driver.waitUntil("the organizations") { list.count == 2 }
        list.performItemClick(null, 1, 0) // Lakeside Clinic
        driver.back()
        assertTrue(driver.next("the login screen") is LoginActivity)
        driver.waitUntil("Lakeside Clinic ticked") { driver.shows("\u2713 Lakeside Clinic") }
    }
}
