/*
 * Describes a command to change a characteristic's notification state on a device, holding the
 * descriptor bytes to write; enabled comes from comparing that array with
 * BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattDescriptor
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.BluetoothCharacteristicType

internal data class SetNotifyValue(override val device: BluetoothDevice,
                                   val characteristicType: BluetoothCharacteristicType,
                                   val bytes: ByteArray): BluetoothCommand() {
    val enabled = bytes != BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
}
