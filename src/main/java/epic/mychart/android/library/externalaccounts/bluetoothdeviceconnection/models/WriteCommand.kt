/*
 * Describes a command to write bytes to a device characteristic with a given GATT write type, with
 * equality, hashing and text that use the array's contents instead of its identity.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models

import android.bluetooth.BluetoothDevice
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.BluetoothCharacteristicType

internal class WriteCommand(override val device: BluetoothDevice,
                   val characteristicType: BluetoothCharacteristicType,
                   val writeType: Int,
                   val bytes: ByteArray): BluetoothCommand() {

    /**
     * Null or a non-WriteCommand gives false; two commands built from separate arrays holding the
     * same bytes count as equal.
     */
    override fun equals(other: Any?): Boolean {
        return (other as? WriteCommand)?.let {
            device == it.device &&
            characteristicType == it.characteristicType &&
            writeType == it.writeType &&
            bytes.contentEquals(it.bytes)
        } ?: false
    }

    /**
     * Combines the fields with the usual 31 multiplier, hashing the byte contents so equal arrays
     * give equal hashes.
     */
    override fun hashCode(): Int {
        var result = device.hashCode()
        result = 31 * result + characteristicType.uuid.hashCode()
        result = 31 * result + writeType
        result = 31 * result + bytes.contentHashCode()
        return result
    }

    /**
     * contentToString prints the bytes themselves, not the array's identity.
     */
    override fun toString(): String {
        return "Write(device=$device, characteristicType=$characteristicType, writeType=$writeType, bytes=${bytes.contentToString()})"
    }
}
