package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions

import android.os.ParcelUuid
import com.brivitra.patientengagement.core.extensions.toHexIntOrNull
import java.util.UUID

/**
 * The Bluetooth Service that we can work with
 */
internal enum class BluetoothServiceType(val uuid: String) {
    GENERIC_HEALTH_SENSOR("1840"),
    DEVICE_INFORMATION("180A"),
    USER_DATA("181C"),
    RECONNECTION_CONFIGURATION("1829"),
    ELAPSED_TIME("183F"),
    /**
     * Empty uuid: decimalValue gives 0, and getUUID or getParcelUuid would throw on the empty
     * expanded string.
     */
    UNKNOWN("");

    /**
     * Converts the UUID to a decimal value
     * @return the decimal representation of the UUID
     */
    fun decimalValue(): Int {
        // Reads the short id as hex, e.g. "180A" gives 6154 and "1840" gives 6208; an unparsable
        // value falls back to 0.
        return uuid.toHexIntOrNull() ?: 0
    }

    /**
     * Gets the list of characteristics for this Service
     * @return the list of Characteristic Types
     */
    fun getCharacteristicTypes(): List<BluetoothCharacteristicType> {
        // Must stay in step with BluetoothCharacteristicType.getServiceType, which holds the
        // reverse mapping.
        return when (this) {
            GENERIC_HEALTH_SENSOR -> {
                listOf(
                    BluetoothCharacteristicType.LIVE_HEALTH_OBSERVATIONS,
                    BluetoothCharacteristicType.GHS_CONTROL_POINT,
                    BluetoothCharacteristicType.SECURITY_LEVELS
                )
            }

            DEVICE_INFORMATION -> {
                listOf(
                    BluetoothCharacteristicType.SYSTEM_ID,
                    BluetoothCharacteristicType.MODEL_NUMBER,
                    BluetoothCharacteristicType.SERIAL_NUMBER,
                    BluetoothCharacteristicType.MANUFACTURER_NAME,
                    BluetoothCharacteristicType.MEDICAL_UDI
                )
            }

            USER_DATA -> {
                listOf(
                    BluetoothCharacteristicType.FIRST_NAME,
                    BluetoothCharacteristicType.LAST_NAME,
                    BluetoothCharacteristicType.DATABASE_CHANGE_INCREMENT,
                    BluetoothCharacteristicType.USER_INDEX,
                    BluetoothCharacteristicType.USER_CONTROL_POINT
                )
            }

            RECONNECTION_CONFIGURATION -> {
                listOf(
                    BluetoothCharacteristicType.RC_FEATURE,
                    BluetoothCharacteristicType.RC_SETTINGS,
                    BluetoothCharacteristicType.RC_CONTROL_POINT
                )
            }

            ELAPSED_TIME -> {
                listOf(BluetoothCharacteristicType.CURRENT_ELAPSED_TIME)
            }

            else -> {
                // Only UNKNOWN reaches this branch, so it has no characteristics.
                listOf()
            }
        }
    }

    /**
     * The Service UUID expanded to a ParcelUuid
     * @return the Service UUID
     */
    fun getParcelUuid(): ParcelUuid {
        // Throws for UNKNOWN because its expanded string is empty.
        return ParcelUuid.fromString(uuid.expandUuid16())
    }

    /**
     * The Service UUID Value
     * @return The expanded UUID
     */
    fun getUUID(): UUID {
        return UUID.fromString(uuid.expandUuid16())
    }

    companion object
}
