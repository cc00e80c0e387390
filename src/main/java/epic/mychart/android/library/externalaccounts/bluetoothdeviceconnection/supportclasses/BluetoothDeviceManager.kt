package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.supportclasses

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.content.Context
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.findCharacteristic
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.getCharacteristicType
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.getClientConfigDescriptor
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.hasProperty
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.writeCharacteristicCompat
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.writeDescriptorCompat
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models.BluetoothCommand
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models.HealthDevice
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models.SetNotifyValue
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models.WriteCommand

/**
 * Holds the connected Bluetooth health devices and runs their GATT commands one at a time, the next
 * one starting when the device reports the previous write done.
 */
@SuppressLint("MissingPermission")
object BluetoothDeviceManager {
    private val connectedDevices = mutableMapOf<String, ConnectedDevice>()
    private val commands = ArrayDeque<BluetoothCommand>()

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) = runNextCommand()

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) = runNextCommand()
    }

    fun connect(device: BluetoothDevice, context: Context) {
        connectedDevices[device.address] = ConnectedDevice(device, device.connectGatt(context, false, gattCallback), getDeviceInfo(device))
    }

    fun getDeviceInfo(device: BluetoothDevice): HealthDevice? = connectedDevices[device.address]?.info

    /** Closes the connection to the device with the hardware [address], if there is one */
    fun disconnect(address: String) {
        connectedDevices.remove(address)?.gatt?.let {
            it.disconnect()
            it.close()
        }
    }

    fun write(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic, bytes: ByteArray) {
        queue(WriteCommand(device, characteristic.getCharacteristicType(), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, bytes))
    }

    fun setNotifyValue(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic, enabled: Boolean) {
        val bytes = when {
            !enabled -> BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
            characteristic.hasProperty(BluetoothGattCharacteristic.PROPERTY_INDICATE) -> BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            else -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        }
        queue(SetNotifyValue(device, characteristic.getCharacteristicType(), bytes))
    }

    @Synchronized
    private fun queue(command: BluetoothCommand) {
        commands.addLast(command)
        if (commands.size == 1) run(command)
    }

    @Synchronized
    private fun runNextCommand() {
        commands.removeFirstOrNull()
        commands.firstOrNull()?.let { run(it) }
    }

    /** Starts [command] on its device's connection; one that cannot start is dropped so the queue goes on */
    private fun run(command: BluetoothCommand) {
        val gatt = connectedDevices[command.device.address]?.gatt
        val started = when (command) {
            is WriteCommand -> gatt?.findCharacteristic(command.characteristicType)?.let {
                gatt.writeCharacteristicCompat(it, command.bytes, command.writeType)
            }
            is SetNotifyValue -> gatt?.findCharacteristic(command.characteristicType)?.let { characteristic ->
                gatt.setCharacteristicNotification(characteristic, command.enabled)
                characteristic.getClientConfigDescriptor()?.let { gatt.writeDescriptorCompat(it, command.bytes) }
            }
            else -> null
        }
        if (started == null) runNextCommand()
    }
}
