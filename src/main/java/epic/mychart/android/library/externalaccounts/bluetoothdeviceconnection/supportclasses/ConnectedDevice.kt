/*
 * Holds a Bluetooth device together with its optional GATT connection and a health-device record
 * that can be replaced later.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.supportclasses

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt

import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models.HealthDevice

data class ConnectedDevice(val device: BluetoothDevice, val gatt: BluetoothGatt?, var info: HealthDevice?) {
}
