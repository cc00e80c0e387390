package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions

import android.bluetooth.BluetoothGattCharacteristic
import java.util.UUID

/**
 * The Bluetooth Characteristics we can work with
 */
internal enum class BluetoothCharacteristicType(val uuid: String) {

    // Generic Health Sensor Service (1840)
    LIVE_HEALTH_OBSERVATIONS("2B8B"),
    GHS_CONTROL_POINT("2BF4"),
    SECURITY_LEVELS("2BF5"),

    // Device Information Service (180A)
    SYSTEM_ID("2A23"),
    MODEL_NUMBER("2A24"),
    SERIAL_NUMBER("2A25"),
    MANUFACTURER_NAME("2A29"),
    MEDICAL_UDI("2BFF"),

    // User Data Service (181C)
    FIRST_NAME("2A8A"),
    LAST_NAME("2A90"),
    DATABASE_CHANGE_INCREMENT("2A99"),
    USER_INDEX("2A9A"),
    USER_CONTROL_POINT("2A9F"),

    // Reconnection Configuration Service (1829)
    RC_FEATURE("2B1D"),
    RC_SETTINGS("2B1E"),
    RC_CONTROL_POINT("2B1F"),

    // Elapsed Time Service (183F)
    CURRENT_ELAPSED_TIME("2BF2"),

    /**
     * UNKNOWN has an empty uuid, so expandUuid16 yields an empty string and getUUID would throw on
     * UUID.fromString; it is also what fromUuid returns for any unmatched short id.
     */
    UNKNOWN("");

    /**
     * Gets the Bluetooth Service Type of this Characteristic
     * @return the Service Type
     */
    fun getServiceType(): BluetoothServiceType {
        // Exhaustive over every entry, so adding a characteristic fails to compile until it is
        // given a service here.
        return when (this) {
            LIVE_HEALTH_OBSERVATIONS,
            GHS_CONTROL_POINT,
            SECURITY_LEVELS -> {
                BluetoothServiceType.GENERIC_HEALTH_SENSOR
            }

            SYSTEM_ID,
            MODEL_NUMBER,
            SERIAL_NUMBER,
            MANUFACTURER_NAME,
            MEDICAL_UDI -> {
                BluetoothServiceType.DEVICE_INFORMATION
            }

            FIRST_NAME,
            LAST_NAME,
            DATABASE_CHANGE_INCREMENT,
            USER_INDEX,
            USER_CONTROL_POINT -> {
                BluetoothServiceType.USER_DATA
            }

            RC_FEATURE,
            RC_SETTINGS,
            RC_CONTROL_POINT -> {
                BluetoothServiceType.RECONNECTION_CONFIGURATION
            }

            CURRENT_ELAPSED_TIME -> {
                BluetoothServiceType.ELAPSED_TIME
            }

            UNKNOWN -> {
                BluetoothServiceType.UNKNOWN
            }
        }
    }

    /**
     * The UUID Value of this Characteristic
     * @return Expanded value of the uuid
     */
    fun getUUID(): UUID {
        // Builds the full 128-bit id from the 16-bit value on the Bluetooth base UUID, e.g. "2A24"
        // becomes 00002A24-0000-1000-8000-00805F9B34FB.
        return UUID.fromString(uuid.expandUuid16())
    }

    /**
     * If this Characteristic is encrypted or not
     * @return true if encrypted, otherwise false
     */
    fun hasEncryptedValue(): Boolean {
        // Only these three device-identifier characteristics report true; every other entry,
        // UNKNOWN included, is false.
        return when (this) {
            SYSTEM_ID,
            SERIAL_NUMBER,
            MEDICAL_UDI -> {
                true
            }

            else -> {
                false
            }
        }
    }

    /**
     * UNKNOWN prints its raw uuid, which is always the empty string.
     */
    override fun toString(): String {
        return when (this) {
            UNKNOWN -> uuid
            else -> name
        }
    }

    companion object {

        /**
         * Gets the Characteristic Type from this Bluetooth Gatt Characteristic
         * @param char the Bluetooth Gatt Characteristic we want to turn into a Type
         * @return the corresponding Type
         */
        fun fromCharacteristic(char: BluetoothGattCharacteristic): BluetoothCharacteristicType {
            return fromGattUuid(char.uuid)
        }

        /**
         * Gets the Type for this UUID string
         * @param uuid The string value for the UUID
         * @return The corresponding Characteristic Type
         */
        fun fromUuid(uuid: String): BluetoothCharacteristicType {
            // Match ignores case, so "2a24" and "2A24" both give MODEL_NUMBER. UNKNOWN is skipped
            // by a non-empty input because its uuid is empty.
            return entries.firstOrNull {
                it.uuid.equals(uuid, true)
            } ?: UNKNOWN
        }

        /**
         * Gets the Type for this full UUID by its short form
         * @param uuid The full UUID
         * @return The corresponding Characteristic Type
         */
        fun fromGattUuid(uuid: UUID): BluetoothCharacteristicType {
            // Only the 16-bit part of the UUID is compared, so a vendor UUID sharing those four
            // digits would match a standard entry.
            return fromUuid(uuid.toShortUuid())
        }
    }

}
