/*
 * Provides a helper that answers an activity's last runtime permission request, and a test that
 * walks the first-run onboarding from the launcher. The test consents to both documents and passes
 * the notifications, hibernation and location pages, granting one permission request and denying
 * the other. It checks that the ref API recorded each page as viewed. It then picks the second
 * organization from the list and expects the login screen to show it ticked.
 */
package com.brivitra.patientengagement.onboarding

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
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
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivitra.patientengagement.authentication.login.activities.LoginActivity
import com.brivitra.patientengagement.core.component.util.getMyChartRefComponentAPI
import com.brivitra.patientengagement.onboarding.repository.EulaRepository
import com.brivitra.patientengagement.onboarding.repository.PrivacyPolicyRepository
import com.brivitra.patientengagement.stubs.host.PortalDriver
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Answers the runtime permission request [activity] made last, after checking what it asked for. */
internal fun ComposeTestRule.answerPermissionRequest(activity: Activity, granted: Boolean, vararg expected: String) {
    // Waiting first lets the click that triggers the request be handled.
    waitForIdle()
    val request = shadowOf(activity).lastRequestedPermission
    // The requested permissions must equal the expected ones, in the same order.
    assertArrayEquals(expected, request.requestedPermissions)
    val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    // Every requested permission gets the same result, delivered straight to the activity's
    // callback with the request's code.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(expected.size) { result })
    waitForIdle()
}

/** The launcher's first run opens the pre-login onboarding; page by page to the organization picked for the login screen. */
@RunWith(AndroidJUnit4::class)
class PreLoginOnboardingActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun firstRunFromConsentToTheOrganizationOnTheLoginScreen() = PortalDriver(rule).use { driver ->
        val context = ApplicationProvider.getApplicationContext<Context>()
        // the welcome page's animation is endless unless the device's animations are off; notifications not yet allowed
        Settings.Global.putFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // Notifications start disabled, so the notifications page has a permission to ask for.
        shadowOf(context.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        // onboarded = false makes start land on the onboarding activity, whose permission requests
        // are answered below.
        val onboarding = driver.start(onboarded = false)
        assertTrue(onboarding is PreLoginOnboardingActivity)

        // welcome: Access is enabled only once both documents are consented to, which stores the consents
        rule.onNodeWithText("Access Patient Portal").assertIsNotEnabled()
        // Both toggles are ticked in one step.
        rule.onAllNodes(isToggleable()).apply { get(0).performClick(); get(1).performClick() }
        rule.onNodeWithText("Access Patient Portal").assertIsEnabled().performClick()
        assertNotNull(EulaRepository.getLastConsentInstant())
        assertNotNull(PrivacyPolicyRepository.getLastConsentInstant())

        rule.onNodeWithText("Stay up to date").assertExists()
        rule.onNodeWithText("Continue").performClick()
        rule.answerPermissionRequest(onboarding, true, Manifest.permission.POST_NOTIFICATIONS)
        rule.onNodeWithText("Keep Patient Portal active").assertExists()
        // Skip leaves the hibernation page without a permission request.
        rule.onNodeWithText("Skip").performClick()
        rule.onNodeWithText("Check in when you arrive").assertExists()
        rule.onNodeWithText("Continue").performClick()
        // The location request asks for fine and coarse together; denying it still moves on to the
        // next page.
        rule.answerPermissionRequest(onboarding, false, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // All three pages count as viewed, including the skipped page and the one whose request
        // was denied.
        getMyChartRefComponentAPI()!!.run {
            assertTrue(hasUserViewedNotificationsOnboarding() && hasUserViewedAppHibernationOnboarding() && hasUserViewedLocationOnboarding())
        }

        // the last page ends the onboarding and opens the organization list
        rule.onNodeWithText("Find your organization").assertExists()
        rule.onNodeWithText("Choose Organization").performClick()
        assertTrue(onboarding.isFinishing)
        // The list is the first child of the content view; the cast fails if it is not a ListView.
        val list = driver.next("the organization list").findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        // Waits until both organizations from the server are loaded.
        driver.waitUntil("the organizations") { list.count == 2 }
        // Position 1 is the second organization in the list.
        list.performItemClick(null, 1, 0) // Lakeside Clinic
        driver.back()
        assertTrue(driver.next("the login screen") is LoginActivity)
        driver.waitUntil("Lakeside Clinic ticked") { driver.shows("\u2713 Lakeside Clinic") }
    }
}
