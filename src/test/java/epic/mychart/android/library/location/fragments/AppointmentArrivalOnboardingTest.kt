package epic.mychart.android.library.location.fragments

import android.Manifest
import android.app.Activity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivitra.patientengagement.stubs.host.PortalDriver
import com.brivitra.patientengagement.stubs.host.PortalDriver.Companion.USERNAME
import com.brivitra.patientengagement.stubs.server.PushHandler
import epic.mychart.android.library.general.PersonProvider
import epic.mychart.android.library.location.ArrivalOnboarding
import epic.mychart.android.library.utilities.AppPreferences
import epic.mychart.android.library.utilities.LocationUtil
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The arrival onboarding (what it does, then the location permissions): granted turns arrival on with the server. */
@RunWith(AndroidJUnit4::class)
class AppointmentArrivalOnboardingTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val driver by lazy { PortalDriver(rule) }
    /**
     * This is lazy so the handler is looked up on the driver's server only after the driver
     * exists.
     */
    private val push by lazy { driver.server.getHandler(PushHandler::class.java) }

    @After
    fun stop() = driver.close()

    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    private fun onboarding(): Activity {
        driver.signIn()
        // The onboarding is launched directly after sign-in, so it is not reached through the main
        // screen.
        return driver.launch(ArrivalOnboarding.makeIntent(driver.activity, PersonProvider.userContext))
    }

    /** The user answers the permission request the screen made last. */
    private fun answer(screen: Activity, granted: Boolean) {
        val request = shadowOf(screen).lastRequestedPermission
        // The grant goes to the application first, so later permission checks agree with the
        // result passed below.
        if (granted) shadowOf(screen.application).grantPermissions(*request.requestedPermissions)
        // There is one result per requested permission: 0 is PERMISSION_GRANTED and -1 is
        // PERMISSION_DENIED.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { if (granted) 0 else -1 })
        driver.idle()
    }

    /** The feature's status as the server last heard it from this device (AppointmentArrivalFeatureStatus). */
    private fun serverStatus() = push.getDevice(USERNAME, AppPreferences.id())?.get("ArrivalFeatureStatus")

    @Test
    fun g1_permissionsGrantedTurnArrivalOnWithServer() {
        val screen = onboarding()
        tap("Begin")
        // Begin moves on to the permission step without closing the screen.
        assertFalse(screen.isFinishing)
        // Background location was allowed before (Robolectric's call-through request keeps a second ask pending).
        shadowOf(screen.application).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        tap("Allow")
        answer(screen, true)
        driver.waitUntil("the onboarding closed") { screen.isFinishing }
        // The setting is read through the app's own check after the screen has finished.
        assertTrue(LocationUtil.isArrivalFeatureEnabled(driver.activity))
        driver.waitUntil("the server told") { serverStatus() == "1" }
    }

    /** Denying the precise location ends the onboarding with arrival off, and the server hears so. */
    @Test
    fun g1_permissionDeniedLeavesArrivalOff() {
        val screen = onboarding()
        tap("Begin")
        tap("Allow")
        answer(screen, false)
        driver.waitUntil("the onboarding closed") { screen.isFinishing }
        assertFalse(LocationUtil.isFeatureSettingEnabled())
        driver.waitUntil("the server told") { serverStatus() == "0" }
    }

    /** Declining on the first step ends it the same way. */
    @Test
    fun g1_declinedOnFirstStep() {
        val screen = onboarding()
        tap("Not now")
        driver.waitUntil("the onboarding closed") { screen.isFinishing }
        assertFalse(LocationUtil.isFeatureSettingEnabled())
        driver.waitUntil("the server told") { serverStatus() == "0" }
    }
}
