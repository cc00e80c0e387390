package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.interfaces

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic

/**
 * A general interface for calls from a given device to communicate with Android's BluetoothGattCallback
 */
internal interface BluetoothDeviceCallback {
    /**
     * Default empty bodies make connection, change, notification, RSSI and descriptor events
     * optional. Implementers must always handle disconnect, service discovery, GATT readiness,
     * reads and writes.
     */
    fun onDeviceConnected(device: BluetoothDevice) {}
    fun onDeviceDisconnected(device: BluetoothDevice)
    fun onServicesDiscovered(gatt: BluetoothGatt)

    /**
     * Separate from onServicesDiscovered, so callers can wait for this before issuing reads or
     * writes.
     */
    fun onGattReady(gatt: BluetoothGatt)
    fun onCharacteristicChanged(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic, value: ByteArray) {}

    /**
     * Success or fail from trying to read a characteristic
     * @param value null if a failure
     */
    fun onCharacteristicRead(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic, value: ByteArray?)

    /**
     * Success or fail from trying to write to a characteristic
     * @param value null if a failure
     */
    fun onCharacteristicWrite(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic, value: ByteArray?)

    fun onNotificationEnabled(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic) {}
    fun onNotificationDisabled(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic) {}
    fun onRssiRead(device: BluetoothDevice, rssi: Int) {}
    fun onDescriptorWrite(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic) {}
}
