/*
 * Keeps the single linked organization map for Bluetooth health devices, both in memory and in a
 * text file in permanent internal storage. getMap reads the file once and caches the result,
 * including a null result. Every later read and change goes through that cache, and setMap or
 * storeMap write it back by rewriting the whole file. Linking adds a device to the map and creates
 * the map when none exists. Unlinking and account updates prune devices, and unlinking the last
 * device disconnects, clears the map and sends a broadcast.
 */
package epic.mychart.android.library.externalaccounts.shared.supportclasses

import android.content.Context
import android.util.Log

import com.brivitra.patientengagement.authentication.login.models.MyChartPerson
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.core.utilities.file.FileUtil

import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models.HealthDevice
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.supportclasses.BluetoothDeviceManager
import epic.mychart.android.library.externalaccounts.shared.healthdata.HealthDataSyncScheduler
import epic.mychart.android.library.externalaccounts.shared.models.ExternalAccountInfo
import epic.mychart.android.library.externalaccounts.shared.models.LinkedDevice
import epic.mychart.android.library.externalaccounts.shared.models.LinkedOrganizationMap
import epic.mychart.android.library.general.PersonProvider
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource
import epic.mychart.android.library.utilities.AppPreferences
import epic.mychart.android.library.utilities.Preferences

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException

class LinkedOrganizationStorage {

    companion object {

        const val MuteSuccessNotificationsKey = "epic.mychart.android.library.externalaccounts#MuteSuccessNotifications"
        const val MUTE_SUCCESS_NOTIFICATIONS_ACTION = "muteSuccessNotifications"
        const val VIEW_READINGS_ACTION = "viewReadings"

        /**
         * The file name includes the Bluetooth Low Energy source's value. The path is resolved
         * when the companion is first used, so the application context must be available by then.
         */
        private val fileName = "LinkedOrganizationMap-${FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY.value}.txt"
        private val filePath = FileUtil.getFile(MyChartManager.applicationContext, FileUtil.FileType.MYCHART_INTERNAL_PERMANENT, fileName)

        private var map: LinkedOrganizationMap? = null
        /**
         * This flag is kept apart from map being null so that a missing or empty file is read only
         * once, not on every getMap call.
         */
        private var isMapLoaded = false

        /**
         * A missing file is the normal state before anything has been stored, so it yields null
         * without logging. Other IO errors are logged and also yield null. The file text passes
         * through nullIfEmpty before fromJson.
         */
        private fun loadMap(): LinkedOrganizationMap? = try {
            BufferedReader(FileReader(filePath.absoluteFile)).use {
                StringUtils.nullIfEmpty(it.readText())?.let{ content -> LinkedOrganizationMap.fromJson(content)}
            }
        } catch (e: IOException) {
            if (e !is FileNotFoundException) {
                Log.e("MyChart", "Error loading linked organization map: $e)")
            }
            null
        }

        fun checkForServerUrlChanges(context: Context, orgId: String, serverUrl: String) {
            // The stored URL changes only when a map exists, its org equals the base org id of
            // orgId, and the URL differs. The sync scheduler is notified in every case.
            if (getMap() != null && getMap()?.getOrgId() == StringUtils.getBaseOrgId(orgId)
                && getMap()?.getDataSyncUrl() != serverUrl) {
                getMap()?.setDataSyncUrl(serverUrl)
                storeMap()
            }
            HealthDataSyncScheduler.updateServerUrlIfOrgMatches(context, orgId, serverUrl)
        }

        @JvmStatic
        fun getMap(): LinkedOrganizationMap? {
            if (!isMapLoaded) {
                map = loadMap()
                isMapLoaded = true
            }
            return map
        }


        @JvmStatic
        fun getMapForCurrentOrg(): LinkedOrganizationMap? = getMap()?.let { if (it.isCurrentOrg()) getMap() else null}

        @JvmStatic
        fun getMapForCurrentOrgAndPatient(): LinkedOrganizationMap? = getMap()?.let { if (it.isCurrentOrg() && it.belongsToCurrentPerson()) it else null }


        fun onDeviceLinked(device: HealthDevice, linkId: String) {

            /** if we either can't determine the server from context, can't determine the currently
             *  logged in user, or cant tell which account should be used to link the device, then fail */
            val server: WebServer = WebServer.currentServer ?: return
            val accountInfo: ExternalAccountInfo = ExternalAccountCache.getAccountForSource(device.source) ?: return
            val currentPerson: MyChartPerson = PersonProvider.getCurrentPerson() ?: return
            val currentOrgId: String = StringUtils.getBaseOrgId(server.orgId)

            /** There should only ever be one org linked at a time, if the device is being linked to
             *  a different org than the current org, nothing is linked  */
            if (getMap() != null && getMap()?.getOrgId() != currentOrgId) return

            // A new map is built only when none is stored, using the current org, the person's
            // account id, the link id, the server URL and the account's sync limits. A null
            // account id ends the call without linking anything.
            val linkedMap = getMap() ?: LinkedOrganizationMap(currentOrgId, currentPerson.accountId ?: return, linkId, server.url, accountInfo.maxSyncDays, accountInfo.allowedRows)

            // The device is appended without checking whether an entry with the same id already
            // exists.
            linkedMap.getHealthDevices().add(device)
            setMap(linkedMap)
            storeMap()
        }

        /**
         * Devices that are not a HealthDevice are ignored, as is any call made when no map is
         * loaded.
         */
        fun onDeviceUnlinked(device: LinkedDevice) {
            getMap()?.let {
                if (device is HealthDevice) {
                    // A stored device matches if its id is equal ignoring case or its MAC address
                    // is equal. Two null MACs also compare equal under Kotlin ==, so unlinking a
                    // device with no MAC removes every stored device that has none.
                    it.getHealthDevices().removeAll { healthDevice -> healthDevice.deviceId.equals(device.deviceId, true) || device.getMacAddress() == healthDevice.getMacAddress() }
                    if (it.getHealthDevices().isEmpty()) {
                        // Removing the last device clears the whole map, which also sends the
                        // unlink broadcast and resets the mute preference.
                        unlinkMap()
                    } else {
                        storeMap()
                    }
                    device.getMacAddress()?.also { macAddress ->
                        BluetoothDeviceManager.disconnect(macAddress)
                    }
                }
            }
        }

        @JvmStatic
        fun setMap(value: LinkedOrganizationMap?) {
            map = value
            storeMap()
        }

        /**
         * FileWriter truncates the file first. When the map is null, an empty file is written.
         */
        fun storeMap() {
            try {
                BufferedWriter(FileWriter(filePath.absoluteFile)).use { it.write(getMap()?.toString() ?: "") }
            } catch (e: IOException) {
                Log.e("MyChart", "Error storing linked organization map: $e)")
            }
        }

        @JvmStatic
        fun unlinkMap() {
            // Devices are disconnected before the map is cleared, because their MAC addresses can
            // no longer be reached once the map is gone.
            getMap()?.getHealthDevices()?.forEach { healthDevice ->
                healthDevice.getMacAddress()?.also { macAddress -> BluetoothDeviceManager.disconnect(macAddress) }
            }
            setMap(null)
            BroadcastManager.sendBroadcast(MyChartManager.applicationContext, "BluetoothOrgUnlinked") // the device service stops
            // The mute setting for success notifications is reset to false along with the link.
            Preferences.putBoolean(MuteSuccessNotificationsKey, false)
        }

        @JvmStatic
        fun updateMapWithInfo(info: ExternalAccountInfo) {
            getMap()?.apply {
                setMaxSyncDays(info.maxSyncDays)
                setRows(info.allowedRows)
                // Only account devices whose host device id matches this app's id, ignoring case,
                // are kept for comparison. Stored devices that match none of them by id are then
                // removed.
                val filteredAccountDevices: List<LinkedDevice?> = info.linkedDevices.filter { (it.hostDeviceId.equals(AppPreferences.id(), ignoreCase = true))}
                getHealthDevices().removeAll { healthDevice -> filteredAccountDevices.none { device -> device?.deviceId.equals(healthDevice.deviceId, true) } }
            }
            // This runs even when no map is loaded, in which case an empty file is written.
            storeMap()
        }
    }
}
