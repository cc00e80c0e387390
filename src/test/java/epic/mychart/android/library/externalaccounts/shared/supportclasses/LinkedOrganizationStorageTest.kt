/*
 * Tests link devices for the BLUETOOTH_LOW_ENERGY source against the stub server that PortalDriver
 * runs, then check what ExternalAccountCache and LinkedOrganizationStorage hold. The syncer's
 * calls finish in the background, so each step is followed by driver.waitUntil polling for its
 * result. Each test starts with linkCuffs, which signs in, waits for the source's account and then
 * links the given devices one after another. The storage is reached statically rather than through
 * the test instance, so stop() empties it before closing the driver and no map carries into the
 * next test.
 */
package epic.mychart.android.library.externalaccounts.shared.supportclasses

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivitra.patientengagement.stubs.host.PortalDriver
import com.brivitra.patientengagement.stubs.server.ExternalAccountHandler
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.mdccodes.MdcCode
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models.HealthDevice
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY
import epic.mychart.android.library.utilities.IntentLauncher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The linked organization and the external accounts the server returns are kept, and forgotten on unlink and logout. */
@RunWith(AndroidJUnit4::class)
class LinkedOrganizationStorageTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Lazy, so the driver is built inside the test or the teardown, after JUnit has applied the
     * rule.
     */
    private val driver by lazy { PortalDriver(rule) }

    @After
    fun stop() {
        LinkedOrganizationStorage.unlinkMap()
        driver.close()
    }

    /**
     * Only the address and name vary, and the serial is made from the name, so cuff(..., "Scale")
     * gets "SN-Scale".
     */
    private fun cuff(address: String, name: String) =
        HealthDevice(address, name, "SN-$name", "Acme", "BP-1", MdcCode.MDC_DEV_SPEC_PROFILE_BPM, emptyList())

    private fun linkCuffs(vararg cuffs: HealthDevice) {
        driver.signIn()
        FlowsheetReadingsSyncer.loadAccount("", BLUETOOTH_LOW_ENERGY)
        // Linking starts only once the account load has put the source's account in the cache.
        driver.waitUntil("the account") { ExternalAccountCache.getAccountForSource(BLUETOOTH_LOW_ENERGY) != null }
        for (cuff in cuffs) {
            // Devices stored before this link, or 0 while no map exists yet.
            val before = LinkedOrganizationStorage.getMap()?.getHealthDevices()?.size ?: 0
            FlowsheetReadingsSyncer.linkDevice(app, cuff, null)
            // The count must grow past the earlier value, so the second cuff waits for 2 devices
            // and two links never overlap.
            driver.waitUntil("the link") { (LinkedOrganizationStorage.getMap()?.getHealthDevices()?.size ?: 0) > before }
        }
    }

    @Test
    fun keepsWhatTheServerReturnsAndForgetsItOnUnlinkAndLogout() {
        linkCuffs(cuff("00:11:22:33:44:55", "BP Cuff"))
        val account = ExternalAccountCache.getAccountForSource(BLUETOOTH_LOW_ENERGY)!!
        assertEquals(30, account.maxSyncDays)
        assertTrue(account.linkInformation.isLinked)
        val map = LinkedOrganizationStorage.getMapForCurrentOrgAndPatient()!!
        assertEquals("1001", map.getOrgId())
        // The map's link id must match the stub server's first link record for this user.
        assertEquals(driver.server.getHandler(ExternalAccountHandler::class.java).getLink(PortalDriver.USERNAME, 0).id, map.getLinkId())
        assertEquals(listOf("BP Cuff"), map.getHealthDevices().map { it.name })

        FlowsheetReadingsSyncer.unlinkSource(app, BLUETOOTH_LOW_ENERGY, null)
        // Unlinking the whole source removes the map itself, not just its devices.
        driver.waitUntil("the unlink") { LinkedOrganizationStorage.getMap() == null }

        IntentLauncher.logout(driver.activity)
        // Checked with no wait, so the account must already be gone when logout returns.
        assertNull(ExternalAccountCache.getAccountForSource(BLUETOOTH_LOW_ENERGY))
    }

    /** Unlinking one of two devices keeps the organization's map; unlinking the last forgets it. */
    @Test
    fun unlinkingTheLastDeviceForgetsTheOrganization() {
        val first = cuff("00:11:22:33:44:55", "BP Cuff")
        val second = cuff("00:11:22:33:44:66", "Scale")
        linkCuffs(first, second)
        FlowsheetReadingsSyncer.unlinkDevice(app, first, null)
        // The map must still exist here, because only one of the two devices has been unlinked.
        driver.waitUntil("the first unlink") { LinkedOrganizationStorage.getMap()!!.getHealthDevices().size == 1 }
        assertEquals(listOf("Scale"), LinkedOrganizationStorage.getMap()!!.getHealthDevices().map { it.name })
        FlowsheetReadingsSyncer.unlinkDevice(app, second, null)
        driver.waitUntil("the last unlink") { LinkedOrganizationStorage.getMap() == null }
    }
}
