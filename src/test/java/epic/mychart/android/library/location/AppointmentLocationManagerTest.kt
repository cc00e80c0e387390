package epic.mychart.android.library.location

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.app.KeyguardManager
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivitra.patientengagement.stubs.host.PortalDriver
import epic.mychart.android.library.utilities.LocationUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * G2: arrival monitoring, started by the arrival onboarding's answer: the server's next appointment is watched.
 * (Open: the geofence entry after DeviceEventHandler's rescheduling routed nothing in the 08:45 run.)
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

    /** The patient turned arrival on in its onboarding, on a phone with a screen lock. */
    @Test
    fun turningArrivalOnWatchesTheNextAppointment() {
        val main = driver.signIn() as AppCompatActivity
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        LocationUtil.onOnboardingStart()
        LocationDialogs.handleOnboardingResult(main, true)
        driver.waitUntil("the appointment watched") { AppointmentArrivalMonitoringManager.getCurrentArrivalAppointment(context) != null }
        assertEquals("7001", AppointmentArrivalMonitoringManager.getCurrentArrivalAppointment(context)!!.csn)

    }
}
