/*
 * Walks the Bluetooth health-device connection flow, using Robolectric shadows for the adapter,
 * permissions and dialogs, and the stub server for linking. The main path runs from Bluetooth off,
 * through Settings, permissions refused and then granted, a scan, a pick and a confirm. It ends
 * with the device linked on the server and a service started. A second test checks the two ways
 * the flow closes at once. answer waits for each dialog and taps a button, and shows waits for
 * Compose text, so each step keeps pace with the flow's asynchronous work.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.fragments

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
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
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.services.BluetoothDeviceService
import epic.mychart.android.library.externalaccounts.shared.supportclasses.LinkedOrganizationStorage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The Bluetooth connection flow, from Bluetooth off to the linked cuff's success page. */
@RunWith(AndroidJUnit4::class)
class BluetoothDeviceConnectionFragmentTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The adapter shadow is taken when the test instance is built, before sign-in, so each test
     * can switch Bluetooth on or off before launching the flow.
     */
    private val adapter = shadowOf(app.getSystemService(BluetoothManager::class.java).adapter)
    private val driver by lazy { PortalDriver(rule) }

    @After
    fun stop() {
        LinkedOrganizationStorage.unlinkMap()
        driver.close()
    }

    @Test
    fun linksTheCuffTheUserPicks() {
        driver.signIn()
        adapter.setEnabled(false)
        val cuff = HealthSensorDevice(app, ADDRESS, "BP Cuff", "Acme", "BP-1", "SN123")
        val flow = driver.launch(ComponentActivity.makeIntent(app, BluetoothDeviceConnectionFragment()))

        // Bluetooth off: the user is asked to turn it on in Settings, and comes back with it on
        answer("Bluetooth is turned off. Turn it on in Settings to connect a health device.", DialogInterface.BUTTON_POSITIVE)
        // The flow must have started a Settings screen for a result. Either the Bluetooth page or
        // the general settings page is accepted.
        val settings = shadowOf(flow).nextStartedActivityForResult
        assertTrue(settings.intent.action in setOf(Settings.ACTION_BLUETOOTH_SETTINGS, Settings.ACTION_SETTINGS))
        adapter.setEnabled(true)
        // The adapter is turned on before RESULT_CANCELED is handed back, and the flow must still
        // go on to the permissions page.
        shadowOf(flow).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)

        // Permissions: refused, the permissions page stays; allowed in the app's settings, the flow goes on
        shows("Allow access to nearby devices")
        rule.onNodeWithText("Continue").performClick()
        answer(null, DialogInterface.BUTTON_POSITIVE)
        val request = shadowOf(flow).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), request.requestedPermissions.toList())
        // Both requested permissions are passed to the activity's callback as denied, since the
        // shadow only records the request.
        flow.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED })
        answer("Connecting a health device needs the nearby devices and location permissions. Allow them to continue.", DialogInterface.BUTTON_POSITIVE)
        // The refusal dialog's positive button must open the app's own details page in Settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        shows("Allow access to nearby devices")
        // Grants the scan and connect permissions plus the location permissions the refusal
        // message names, so the second Continue gets past the checks.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        rule.onNodeWithText("Continue").performClick()
        answer(null, DialogInterface.BUTTON_POSITIVE)

        // Scanning lists the cuff; picked and confirmed, it is paired, then linked on the server
        cuff.advertise()
        shows("BP Cuff")
        rule.onNodeWithText("BP Cuff").performClick()
        rule.onNodeWithText("Connect").performClick()
        answer("Connect to BP Cuff?", DialogInterface.BUTTON_POSITIVE)
        shows("Device connected")
        // Index 0 is the first link the handler holds for the user. Its BluetoothLowEnergy device
        // list must carry the cuff's address as DeviceId.
        val link = driver.server.getHandler(ExternalAccountHandler::class.java).getLink(PortalDriver.USERNAME, 0)
        assertEquals(ADDRESS, link.devices["BluetoothLowEnergy"]!![0].asJsonObject["DeviceId"].asString)
        val service = shadowOf(app).nextStartedService
        assertEquals(BluetoothDeviceService::class.java.name, service.component!!.className)
    }

    /** The organization takes no device readings: the flow says so and closes; so does Bluetooth left off. */
    @Test
    fun refusedLinkingOrBluetoothLeftOffCloseTheFlow() {
        driver.signIn()
        // Turns off linking in the server's seed data before launch, so the flow receives the
        // refusal when it loads.
        driver.server.state.getSeedSection("externalAccounts").getAsJsonObject("BluetoothLowEnergy").addProperty("allowLinking", false)
        adapter.setEnabled(true)
        val refused = driver.launch(ComponentActivity.makeIntent(app, BluetoothDeviceConnectionFragment()))
        answer("You don't have access to this feature.", DialogInterface.BUTTON_POSITIVE)
        assertTrue(refused.isFinishing)

        adapter.setEnabled(false)
        val off = driver.launch(ComponentActivity.makeIntent(app, BluetoothDeviceConnectionFragment()))
        answer("Bluetooth is turned off. Turn it on in Settings to connect a health device.", DialogInterface.BUTTON_NEGATIVE)
        assertTrue(off.isFinishing)
    }

    /** Waits for the dialog (with [message], if given) and taps its [button]. */
    private fun answer(message: String?, button: Int) {
        driver.waitUntil("a dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        // The message must equal one TextView's whole text. On failure the assertion message lists
        // every text found.
        if (message != null) assertTrue(texts(dialog.window!!.decorView).toString(), message in texts(dialog.window!!.decorView))
        // Maps a DialogInterface button constant to a view id. BUTTON_POSITIVE (-1) gives offset 0
        // and button1; BUTTON_NEGATIVE (-2) gives offset 1 and button2.
        dialog.findViewById<Button>(android.R.id.button1 + (DialogInterface.BUTTON_POSITIVE - button)).performClick()
        // Runs the work the tap posted before the next step begins.
        driver.idle()
    }

    private fun shows(text: String) = driver.waitUntil(text) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Collects the text of every TextView under the view, depth first and in child order; other
     * views add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    private companion object {
        const val ADDRESS = "A4:C1:38:00:00:02"
    }
}
