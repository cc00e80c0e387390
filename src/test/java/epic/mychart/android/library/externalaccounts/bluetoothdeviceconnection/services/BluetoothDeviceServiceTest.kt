/*
 * Runs the Bluetooth device service end to end under Robolectric. In the first test, a simulated
 * cuff is linked through the connection screen, and the service that screen starts is built by
 * hand from the captured intent. The test then checks the cuff's readings as they arrive on the
 * account link held by the driver's server. The second test starts the service directly with the
 * adapter off, then toggles the adapter state by broadcast to check that the service stops itself
 * and posts a notice. The driver is lazy and is closed only when the signedIn flag says a test
 * used it.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.services

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.widget.Button
import android.os.Looper
import android.bluetooth.BluetoothManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivitra.patientengagement.stubs.bluetooth.HealthSensorDevice
import com.brivitra.patientengagement.stubs.host.PortalDriver
import com.brivitra.patientengagement.stubs.server.ExternalAccountHandler
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.fragments.BluetoothDeviceConnectionFragment
import epic.mychart.android.library.externalaccounts.shared.supportclasses.LinkedOrganizationStorage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The device service connects the linked cuff, takes its live observations, parses and uploads their readings. */
@RunWith(AndroidJUnit4::class)
class BluetoothDeviceServiceTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val driver by lazy { PortalDriver(rule) }

    @After
    fun stop() {
        // Runs after every test, including the one that never touches the driver.
        LinkedOrganizationStorage.unlinkMap()
        // Reading driver would create the lazy driver, so the flag keeps the Bluetooth-off test
        // from building one only to close it.
        if (signedIn) driver.close()
    }
    private var signedIn = false

    @Test
    fun uploadsTheReadingsTheLinkedDeviceSends() {
        // Set before signIn, so a failure inside sign-in still gets the driver closed in teardown.
        signedIn = true
        driver.signIn()
        // The user links the cuff on the app's connection screen (Bluetooth on, nearby devices allowed); the screen starts the service
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        // The display name given here is the text that tap picks from the screen's list below.
        val cuff = HealthSensorDevice(app, ADDRESS, "BP Cuff", "Acme", "BP-1", "SN123")
        driver.launch(ComponentActivity.makeIntent(app, BluetoothDeviceConnectionFragment()))
        // The cuff advertises only once the screen is launched; tap then polls until its name
        // appears before clicking it.
        cuff.advertise()
        tap("BP Cuff")
        tap("Connect")
        driver.waitUntil("the confirmation") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // button1 is the dialog's positive button, which confirms the link.
        ShadowDialog.getLatestDialog().findViewById<Button>(android.R.id.button1).performClick()
        var started: Intent? = null
        // Robolectric records startService calls instead of running them, so the condition pops
        // recorded intents, keeping the latest in started, until one targets the device service.
        driver.waitUntil("the service started") { started = shadowOf(app).nextStartedService; started?.component?.className == BluetoothDeviceService::class.java.name }
        // Built from the very intent the screen sent, so its extras reach onStartCommand;
        // startCommand(0, 1) passes no flags and start id 1.
        val service = Robolectric.buildService(BluetoothDeviceService::class.java, started).create().startCommand(0, 1)
        // The measurement is sent only after the service has turned live observations on.
        driver.waitUntil("live observations") { cuff.isSendingLiveObservations }
        cuff.measureBloodPressure(120, 80, TAKEN)
        // Index 0 is the first link stored for the test user; its readings are keyed by source
        // name.
        val link = driver.server.getHandler(ExternalAccountHandler::class.java).getLink(PortalDriver.USERNAME, 0)
        // One measurement yields two rows, one for 120 and one for 80, as the final assertion
        // spells out.
        driver.waitUntil("the upload") { link.readings["BluetoothLowEnergy"]?.size() == 2 }

        // Switched off and on again: the service connects it again
        cuff.switchOff()
        // Reconnection is observed only through the cuff sending live observations again.
        driver.waitUntil("the reconnection") { cuff.isSendingLiveObservations }
        cuff.measureBloodPressure(130, 85, TAKEN + 60_000)
        // The two new rows join the first two, so the count goes from 2 to 4.
        driver.waitUntil("the second upload") { link.readings["BluetoothLowEnergy"]!!.size() == 4 }
        // Each row is posted in its own request, so they come in any order
        assertEquals(listOf("32007 120.0 mmHg 2026-11-30T00:53:20Z", "32007 130.0 mmHg 2026-11-30T00:54:20Z",
            "32008 80.0 mmHg 2026-11-30T00:53:20Z", "32008 85.0 mmHg 2026-11-30T00:54:20Z"),
            link.readings["BluetoothLowEnergy"]!!.map { it.asJsonObject }.map {
                "${it["DataType"].asString} ${it["Value"].asDouble} ${it["Unit"].asString.replace("MillimetersOfMercury", "mmHg")} ${it["InstantTaken"].asString}"
            }.sorted())
        // Runs onDestroy, which Robolectric does not call on its own for a service built by hand.
        service.destroy()
    }

    /** Bluetooth off: started then, the service stops at once; turned off while it runs, it tells the user and stops. */
    @Test
    fun bluetoothOffStopsTheService() {
        val adapter = shadowOf(app.getSystemService(BluetoothManager::class.java).adapter)
        adapter.setEnabled(false)
        val intent = Intent(app, BluetoothDeviceService::class.java)
        // stopSelf was already called during create or the first start command, because the
        // adapter was off.
        assertTrue(shadowOf(Robolectric.buildService(BluetoothDeviceService::class.java, intent).create().startCommand(0, 1).get()).isStoppedBySelf)

        adapter.setEnabled(true)
        val running = Robolectric.buildService(BluetoothDeviceService::class.java, intent).create().startCommand(0, 1).get()
        assertFalse(shadowOf(running).isStoppedBySelf)
        // The broadcast is delivered when the main looper is idled, hence the idle() after each
        // send.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF))
        shadowOf(Looper.getMainLooper()).idle()
        // TURNING_OFF alone leaves the service running; only the STATE_OFF broadcast below stops
        // it.
        assertFalse(shadowOf(running).isStoppedBySelf)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(running).isStoppedBySelf)
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // The notice text is matched exactly, so any wording change to it breaks this test.
        assertTrue(notices.any { shadowOf(it).contentText == "Bluetooth is off, so your health devices stopped sending readings." })
    }

    /**
     * onNodeWithText fails at once when no node matches, so the helper first waits for the text;
     * it also fails when several nodes match.
     */
    private fun tap(text: String) {
        driver.waitUntil(text) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(text).performClick()
        // Lets the work posted by the click run before the next step.
        driver.idle()
    }

    private companion object {
        const val ADDRESS = "A4:C1:38:00:00:01"
        /**
         * In epoch milliseconds; the second reading is taken 60_000 ms later, which shows as one
         * minute later in the expected InstantTaken strings.
         */
        const val TAKEN = 1_796_000_000_000L
    }
}
