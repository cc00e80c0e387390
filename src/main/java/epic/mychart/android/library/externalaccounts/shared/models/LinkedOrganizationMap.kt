package epic.mychart.android.library.externalaccounts.shared.models

import android.util.Log
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.JsonParseException
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models.HealthDevice
import epic.mychart.android.library.general.PersonProvider
import epic.mychart.android.library.prelogin.WebServer

/**
 * User selected org and the link to it.
 *
 * @param orgId the selected org
 * @param patientAccountId account id of the linked patient
 * @param linkId id of the link
 * @param dataSyncUrl url to send data to on org server
 * @param maxSyncDays max number of days to sync
 * @param rows list of rows returned from server to send back to server
 */
class LinkedOrganizationMap (
    @SerializedName("OrgId") private val orgId: String,
    @SerializedName("PatientAccountId") private val patientAccountId: String,
    @SerializedName("LinkId") private val linkId: String,
    @SerializedName("DataSyncUrl") private var dataSyncUrl: String,
    @SerializedName("MaxSyncDays") private var maxSyncDays: Int,
    @SerializedName("Rows") private var rows: List<AllowedRowInformation>
) {
    /**
     * Not part of equals or hashCode, so two maps that differ only in this flag still compare
     * equal.
     */
    @SerializedName("HasFailedBackgroundSyncOnce")
    private var hasFailedBackgroundSyncOnce = false

    /**
     * Also left out of equals and hashCode. The devices can change while the map sits in a hashed
     * collection without moving it to a different bucket.
     */
    @SerializedName("HealthDevices")
    private var healthDevices = HashSet<HealthDevice>()

    fun getOrgId(): String = orgId

    fun getLinkId(): String = linkId

    fun getDataSyncUrl(): String = dataSyncUrl

    fun setDataSyncUrl(newUrl: String) {
        dataSyncUrl = newUrl
    }

    /**
     * The max number of days to sync
     */
    fun getMaxSyncDays(): Int = maxSyncDays

    fun setMaxSyncDays(newNum: Int) {
        maxSyncDays = newNum
    }

    /**
     * Gets the list of rows that are allowed for sync.
     */
    fun getRows(): List<AllowedRowInformation> = rows

    fun setRows(newRows: List<AllowedRowInformation> ){
        rows = newRows
    }

    /** Compares the formatted id with this map's org id */
    fun matchesOrg(otherId: String): Boolean =
        StringUtils.formatOrgId(otherId) == orgId

    /**
     * Returns the live set, not a copy, so callers that add or remove devices change this map
     * directly.
     */
    fun getHealthDevices(): HashSet<HealthDevice> = healthDevices

    /**
     * Find a LinkedDevice with given encrypted or unencrypted id. If not found, return null
     */
    fun findDeviceById(deviceId: String, isEncrypted: Boolean): LinkedDevice? {
        for(hs in healthDevices) {
            // The isEncrypted flag picks which id is compared. Only one form is matched per call.
            if(isEncrypted && hs.getEncryptedId() == deviceId ||
                !isEncrypted && hs.getDeviceId() == deviceId)
                return hs
        }

        return null
    }

    /**
     * Checks if this map belongs to the current server's org
     */
    fun isCurrentOrg(): Boolean {
        // Returns false when no server is selected.
        val server = WebServer.currentServer ?: return false
        return matchesOrg(server.orgId)
    }

    /**
     * Checks if this map belongs to the current person
     */
    fun belongsToCurrentPerson(): Boolean {
        val currentUser = PersonProvider.getCurrentPerson()
        // Returns false when no person is signed in, because a null account id never equals a
        // non-null patientAccountId.
        return currentUser?.accountId == patientAccountId
    }

    /**
     * Equality covers the constructor fields only. Keep hashCode in step with any field added
     * here.
     */
    override fun equals(other: Any?): Boolean {
        if(this === other) return true
        if(other !is LinkedOrganizationMap) return false
        if(orgId != other.orgId) return false
        if(patientAccountId != other.patientAccountId) return false
        if(linkId != other.linkId) return false
        if(dataSyncUrl != other.dataSyncUrl) return false
        if(maxSyncDays != other.maxSyncDays) return false
        if(rows != other.rows) return false
        return true
    }

    override fun hashCode(): Int {
        // Standard 31-multiplier hash over the same fields used in equals.
        var result = orgId.hashCode()
        result = 31 * result + patientAccountId.hashCode()
        result = 31 * result + linkId.hashCode()
        result = 31 * result + dataSyncUrl.hashCode()
        result = 31 * result + maxSyncDays.hashCode()
        result = 31 * result + rows.hashCode()
        return result
    }

    fun hasFailedBackgroundSync(): Boolean = hasFailedBackgroundSyncOnce

    /**
     * Find a HealthDevice with given device address. If not found, return null
     */
    fun findDeviceByAddress(deviceAddress: String): HealthDevice? {
        // Returns null when the address cannot be formatted. Stored addresses are compared in
        // formatted form.
        val formattedDeviceAddress = StringUtils.formatAddress(deviceAddress) ?: return null
        for(hs in healthDevices) {
            // Device ids are in unencrypted form here, i.e. just their address
            if(hs.getAddress() == formattedDeviceAddress)
                return hs
        }

        return null
    }

    /**
     * Checks whether a device with the given address is linked.
     */
    fun containsDevice(deviceAddress: String): Boolean {
        // Same matching as findDeviceByAddress. An address that cannot be formatted is reported as
        // not linked.
        val formattedDeviceAddress = StringUtils.formatAddress(deviceAddress) ?: return false
        for(hs in healthDevices) {
            // Device ids are in unencrypted form here, i.e. just their address
            if(hs.getAddress() == formattedDeviceAddress)
                return true
        }

        return false
    }

    /**
     * Sets the device index of the device found using the unencrypted id given
     */
    fun setDeviceIndex(newIndex: Int, deviceId: String) {
        val device = findDeviceById(deviceId, false)?: return
        // findDeviceById returns a LinkedDevice, and only HealthDevice instances carry an index.
        // Any other match is ignored.
        if(device !is HealthDevice)
            return

        device.setIndex(newIndex)
    }

    /**
     * Gets the current device index of the device found using the unencrypted id given
     */
    fun getDeviceIndex(deviceId: String): Int? {
        val device = findDeviceById(deviceId, false)?: return null
        if(device !is HealthDevice)
            return null

        return device.getIndex()
    }

    /**
     * Sets the hasFailedBackgroundSync field when a background sync for this org has failed.
     */
    fun setHasFailedBackgroundSyncOnce(newValue: Boolean) {
        hasFailedBackgroundSyncOnce = newValue
    }

    /**
     * Finds the value from a row that matches the given row type. If not found, return null.
     */
    fun findRowValue(rowType: Int): String? {
        // Returns the first row of that type if more than one has the same type.
        val row = rows.find { it.getRowType() == rowType }
        return row?.getRowValue()
    }

    override fun toString(): String {
        val gson = Gson()
        // Gives the same JSON shape that fromJson reads, so toString output can be stored and
        // parsed back.
        return gson.toJson(this)
    }

    companion object {
        fun fromJson(jsonString: String): LinkedOrganizationMap? {
            val gson = Gson()
            return try {
                // Gson builds the object without running the Kotlin constructor, so fields missing
                // from the JSON can be null despite their non-null types.
                gson.fromJson(jsonString, LinkedOrganizationMap::class.java)
            }
            catch(exception: JsonParseException) {
                // Parse errors are logged and turned into null, so callers must handle a missing
                // map.
                Log.e("MyChart", "Error parsing LinkedOrganizationMap from JSON")
                null
            }
        }
    }
}
