package epic.mychart.android.library.location

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.os.BundleCompat
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.homepage.HomeScreen
import com.brivitra.patientengagement.stubs.host.PortalDriver
import com.brivitra.patientengagement.stubs.location.ShadowLocationServices
import com.brivitra.patientengagement.stubs.server.AppointmentHandler
import epic.mychart.android.library.location.models.CheckInData
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * Arrival monitoring, started after login through the arrival onboarding that opens by itself: the server's next
 * appointment is watched, entering its area notifies and the notification checks in, and DeviceEventHandler watches
 * it again after a reboot.
 */
@RunWith(AndroidJUnit4::class)
class AppointmentLocationManagerTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val driver by lazy { PortalDriver(rule) }
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @After
    fun stop() = driver.close()

    private fun moveTo(latitude: Double, longitude: Double) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude; this.longitude = longitude; accuracy = 5f; time = System.currentTimeMillis()
        }
        shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
    }

    /** Entering the appointment's area notifies the patient; the notification's tap checks them in with the server. */
    @Test
    fun enteringTheAreaNotifiesAndChecksIn() {
        turnArrivalOn()
        moveTo(43.0731, -89.4012)
        checkInFromTheNotification()
    }

    /** After a reboot (the geofences are gone) DeviceEventHandler watches the appointment again: entering its area notifies. */
    @Test
    fun bootWatchesTheAppointmentAgain() {
        turnArrivalOn()
        ShadowLocationServices.reset()
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.packageName))
        driver.idle()
        moveTo(43.0731, -89.4012)
        driver.waitUntil("the arrival notification") { notifications.allNotifications.isNotEmpty() }
    }

    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    private fun checkInFromTheNotification() {
        driver.waitUntil("the arrival notification") { notifications.allNotifications.isNotEmpty() }
        val notification = notifications.allNotifications.single()
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT)!!.startsWith("It looks like you have arrived"))
        while (shadowOf(context).nextStartedActivity != null) continue // the screens opened before
        notification.contentIntent.send()
        driver.next("the notification's screen")
        driver.next("the arrival screen")
        val screen = driver.next("the check-in page") as AppCompatActivity
        val page = screen.supportFragmentManager.fragments.filterIsInstance<MyChartWebViewFragment>().single()
        // the page's manager, made again from its class, keeps the check-in it was opened for
        val checkIn = BundleCompat.getParcelable(page.webViewManager!!.getArgs(), "SelfArrivalWebDelegate#checkInData", CheckInData::class.java)
        assertEquals("7001", checkIn!!.csn)
        val web = shadowOf(page.webView)
        driver.waitUntil("the page's address") { web.lastLoadedUrl != null }
        assertTrue(URL(web.lastLoadedUrl).readText().contains("You are checked in")) // the web view opens it
        assertTrue("7001" in driver.server.getHandler(AppointmentHandler::class.java).arrived)
        screen.supportFragmentManager.beginTransaction().remove(page).commitNow() // closing the page refreshes the home feed
        assertTrue(shadowOf(context).broadcastIntents.any { it.action!!.endsWith("#ACTION_HOME_PAGE_FEED_INVALIDATED") })
    }

    /**
     * On a phone with a screen lock and the location allowed, the patient logs in: the arrival onboarding opens by
     * itself, the patient turns arrival on, and the next appointment is watched.
     */
    private fun turnArrivalOn() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        HomeScreen(driver, driver.signIn()) // the main screen shows
        driver.next("the arrival onboarding")
        rule.onNodeWithText("Begin").performClick()
        rule.onNodeWithText("Allow").performClick()
        driver.waitUntil("the appointment watched") { AppointmentArrivalMonitoringManager.getCurrentArrivalAppointment(context) != null }
        assertEquals("7001", AppointmentArrivalMonitoringManager.getCurrentArrivalAppointment(context)!!.csn)
    }
}
