package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.interfaces

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic

/**
 * The screen connecting a device hears through this how the connection goes, on the main thread.
 */
interface BluetoothDeviceListener {
    /** The device is connected and has the services this app needs */
    fun onGattConnected(gatt: BluetoothGatt)

    /** The device lacks a service this app needs; it is disconnected */
    fun onInvalidPeripheral(device: BluetoothDevice)

    /** The device's identifier was read, once it is bonded */
    fun onDeviceInformationRead(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic, value: ByteArray)

    /** The connection failed or was lost while connecting */
    fun onConnectionError(gatt: BluetoothGatt)

    /** A characteristic was read while connecting */
    fun onCharacteristicRead(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic, value: ByteArray)
}
