package epic.mychart.android.library.externalaccounts.shared.supportclasses

import android.content.Context
import epic.mychart.android.library.externalaccounts.healthconnect.HealthConnectUtils
import epic.mychart.android.library.externalaccounts.shared.models.ExternalAccountInfo
import epic.mychart.android.library.externalaccounts.shared.models.LinkedDevice
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource
import epic.mychart.android.library.utilities.AppPreferences

/**
 * Cache of [ExternalAccountInfo] objects keyed by the [FlowsheetReadingExternalSource] that owns them.
 *
 * Populated through [FlowsheetReadingsSyncer.loadAccount] and cleared via [clearAccounts].
 */
class ExternalAccountCache {
    /**
     * Shared by every caller for the whole process, so entries outlive any single screen and stay
     * until clearAccounts runs.
     */
    companion object {
        // Key: the external source, Value: the account info for that source.
        private var linkedAccounts = hashMapOf<FlowsheetReadingExternalSource, ExternalAccountInfo>()

        /**
         * Returns the cached [ExternalAccountInfo] for the source resolved from the given [context]. Returns null if no
         * account has been loaded yet.
         */
        @JvmStatic
        fun getAccountForContext(context: Context): ExternalAccountInfo? {
            // Resolves the source from the context first, so this returns null when that source
            // has no loaded account.
            return linkedAccounts[HealthConnectUtils.getExternalSource(context)]
        }

        /**
         * Returns the cached [ExternalAccountInfo] for the given [source]. Returns null if no
         * account has been loaded yet for that source.
         */
        @JvmStatic
        fun getAccountForSource(source: FlowsheetReadingExternalSource): ExternalAccountInfo? {
            return linkedAccounts[source]
        }

        /** Removes all cached accounts. */
        @JvmStatic
        fun clearAccounts() {
            linkedAccounts.clear()
        }

        /**
         * Caches [account] under its external source, replacing any previously cached entry
         * for that source. The account's settings are normalized before storing.
         */
        fun putAccount(account: ExternalAccountInfo) {
            // Settings are normalized before the entry becomes visible, so readers never see an
            // unnormalized account.
            account.normalizeSettings()

            // One entry per source: a second account for the same source replaces the first.
            linkedAccounts[account.getExternalSource()] = account
        }

        /**
         * Records that [device] has been successfully linked. Marks the owning account's
         * link information as linked and appends the device to the linkedDevices list.
         * No-ops if no account is cached for [device]'s source.
         */
        fun addLinkedDevice(device: LinkedDevice) {
            // Link and connect flags are both set to true, even when the account has no device
            // list to append to.
            linkedAccounts[device.source]?.let { account ->
                account.linkInformation.setLinked(true)
                account.linkInformation.setConnected(true)
                // A null device list is left as null and the device is not recorded, though the
                // flags above are still set.
                account.linkedDevices?.let { linkedDevices ->
                    linkedDevices.add(device)
                }
            }
        }

        /**
         * Records that [device] has been unlinked and removes it from the linkedDevices list.
         * No-ops if no account is cached for [device]'s source.
         */
        fun removeLinkedDevice(device: LinkedDevice) {
            linkedAccounts[device.source]?.let { account ->
                // Match by id to find the linked device to remove.
                val deviceToRemove = account.linkedDevices.find { linkedDevice ->
                    linkedDevice.deviceId == device.deviceId
                }

                // Devices are matched by id only, so a different LinkedDevice instance with the
                // same id removes the cached one.
                deviceToRemove?.let { foundDevice ->
                    account.linkedDevices.remove(foundDevice)
                    // For BLE the account is only marked as unlinked once no devices are left
                    if (device.source == FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY && account.linkedDevices.isEmpty()) {
                        account.linkInformation.setLinked(false)
                        account.linkInformation.setConnected(false)
                    }
                }
                // An unknown BLE device means the cached list is out of step with the server. The
                // entry is dropped so that loadAccount does not return early on a cache hit.
                if (deviceToRemove == null && device.source == FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY) {
                    // Drop the cached entry and reload the account from the server
                    linkedAccounts.remove(device.source)
                    // With no map for the current org the reload runs with an empty link id and no
                    // listener, so its result is seen only through the cache.
                    val linkedMap = LinkedOrganizationStorage.getMapForCurrentOrg()
                    FlowsheetReadingsSyncer.loadAccount(
                        linkedMap?.getLinkId() ?: ""
                    , device.source)
                }
            }
        }

        /**
         * Marks the account for [source] as unlinked. For BLE, only the devices belonging to
         * this device id are removed, and the account is marked as unlinked once none are left.
         */
        fun unlinkSource(source: FlowsheetReadingExternalSource) {
            // Sources with no cached account are ignored.
            linkedAccounts[source]?.let { externalAccountInfo ->
                when (source) {
                    FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY -> {
                        // Only devices hosted on this phone are removed. Other phones' BLE devices
                        // keep the account linked.
                        val deviceId = AppPreferences.id()
                        // remove any devices with this device id
                        externalAccountInfo.linkedDevices.removeAll { device ->
                            device.hostDeviceId.equals(deviceId, ignoreCase = true)
                        }
                        // checking if the linked devices list is empty and then marking it as unlinked
                        if (externalAccountInfo.linkedDevices.isEmpty()) {
                            externalAccountInfo.linkInformation.setLinked(false)
                            externalAccountInfo.linkInformation.setConnected(false)
                        }
                    }
                    // These sources have no per-device list, so unlinking clears both flags at
                    // once.
                    FlowsheetReadingExternalSource.GOOGLE_FIT,
                    FlowsheetReadingExternalSource.HEALTH_CONNECT -> {
                        externalAccountInfo.linkInformation.setLinked(false)
                        externalAccountInfo.linkInformation.setConnected(false)
                    }
                    else -> {}
                }
            }
        }
    }
}
