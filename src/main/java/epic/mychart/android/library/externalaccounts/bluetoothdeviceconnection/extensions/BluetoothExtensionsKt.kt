package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresPermission
import com.brivitra.patientengagement.core.extensions.isHexString
import com.brivitra.patientengagement.core.utilities.StringUtils
import epic.mychart.android.library.R
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.GenericHealthSensorOpCode
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.supportclasses.BluetoothDeviceManager
import java.util.UUID

/**
 * Prints the HEX string value of this ByteArray
 */
internal fun ByteArray.toHexString(): String {
    // The prefix is added once before the whole string, e.g. [0x01, 0xAB] gives "0x01 AB", not
    // "0x01 0xAB".
    return this.joinToString(" ", "0x"){ it.formatHexByte() }
}

/**
 * Function to enable notifications on the device to be able to receive live observations, and send the request for them
 */
internal fun BluetoothGatt.startLiveObservations(){
    val generalHealthSensorService = this.findService(BluetoothServiceType.GENERIC_HEALTH_SENSOR) ?: return
    val controlCharacteristic = generalHealthSensorService.findCharacteristicInService(BluetoothCharacteristicType.GHS_CONTROL_POINT) ?: return
    val liveCharacteristic = generalHealthSensorService.findCharacteristicInService(BluetoothCharacteristicType.LIVE_HEALTH_OBSERVATIONS) ?: return

    //Notifications for reading the device response
    controlCharacteristic.setNotificationEnabled(this, true)
    liveCharacteristic.setNotificationEnabled(this, true)

    Log.i("MyChart", "GHS Control Point - Start Sending Live Observations")
    // Returns quietly if the service or either characteristic is absent, so no start request is
    // sent.
    BluetoothDeviceManager.write(this.device, controlCharacteristic, byteArrayOf(GenericHealthSensorOpCode.START_SENDING_LIVE_OBSERVATIONS.value.toByte()))
}


/**
 * Converts ByteArray to String
 * @return the decoded string
 */
internal fun ByteArray.bytesToString(): String? {
    // Decodes with the platform default charset, which is UTF-8 on Android. It never returns null
    // despite the nullable type.
    return String(this)
}



/**
 * Helper function to stop the device from sending additional live observations
 */
internal fun BluetoothGatt.stopLiveObservations(){
    // Only the control point is looked up. Notifications enabled at start are left on.
    val controlCharacteristic = this.findCharacteristic(BluetoothCharacteristicType.GHS_CONTROL_POINT) ?: return

    Log.i("MyChart", "GHS Control Point - Stop Sending Live Observations")
    BluetoothDeviceManager.write(this.device, controlCharacteristic, byteArrayOf(GenericHealthSensorOpCode.STOP_SENDING_LIVE_OBSERVATIONS.value.toByte()))
}

/**
 * Small little helper function to format a byte into a 2 character hex value
 */
private fun Byte.formatHexByte(): String {
    // Formatting a signed Byte with %02X gives its two's-complement hex, e.g. -1 gives "FF".
    return "%02X".format(this)
}

/**
 * The first Device ID that can be found in order of UDI, Serial Number, then System Id.
 * @return the found characteristic
 */
internal fun BluetoothGatt.findDeviceIdCharacteristic(): BluetoothGattCharacteristic? {
    val deviceInformation = this.findService(BluetoothServiceType.DEVICE_INFORMATION) ?: return null
    // Order sets the preference: UDI, then serial number, then system id. Null if the Device
    // Information service is missing.
    return deviceInformation.findCharacteristicInService(BluetoothCharacteristicType.MEDICAL_UDI)
        ?: deviceInformation.findCharacteristicInService(BluetoothCharacteristicType.SERIAL_NUMBER)
        ?: deviceInformation.findCharacteristicInService(BluetoothCharacteristicType.SYSTEM_ID)
}

/**
 * Gets a characteristic for the Bluetooth Gatt source, if it exists
 * @param type the type of characteristic we want
 * @return the found characteristic
 */
internal fun BluetoothGatt.findCharacteristic(type: BluetoothCharacteristicType): BluetoothGattCharacteristic? {
    return this.findService(type.getServiceType())?.findCharacteristicInService(type)
}

/**
 * Finds a characteristic based on UUID in a service, if it exists
 * @param type the type of the characteristic
 * @return the found characteristic
 */
internal fun BluetoothGattService.findCharacteristicInService(type: BluetoothCharacteristicType): BluetoothGattCharacteristic? {
    // UUIDs are compared in full; calling this with UNKNOWN throws inside getUUID.
    return characteristics?.firstOrNull { it.uuid.uuidEquals(type.getUUID()) }
}

/**
 * Finds a Client Characteristic Configuration descriptor on the Bluetooth Gatt Characteristic
 * @return the descriptor is found, otherwise null
 */
internal fun BluetoothGattCharacteristic.getClientConfigDescriptor(): BluetoothGattDescriptor? {
    return descriptors.firstOrNull { it.isClientConfigDescriptor() }
}

/**
 * Gets a service for the Bluetooth Gatt source, if it exists
 * @param type the type of the Bluetooth Service
 * @return the found service
 */
internal fun BluetoothGatt.findService(type: BluetoothServiceType): BluetoothGattService? {
    // Null when services have not been discovered yet or the service is absent.
    return services?.firstOrNull { it.uuid.uuidEquals(type.getUUID()) }
}

/**
 * Gets the Manufacturer Name from the device. Only available if Bluetooth Connection has been established
 * @return the manufacturer name, if any
 */
fun BluetoothDevice.getManufacturerName(): String {
    val manufacturerName = BluetoothDeviceManager.getDeviceInfo(this)?.getManufacturerName()
    // Empty string when no device info is held, which getDeviceInfoText then skips.
    return manufacturerName ?: ""
}

/**
 * Gets the info of the discovered Bluetooth device
 * @return the device info text
 */
internal fun BluetoothDevice.getDeviceInfoText(context: Context): String {
    val infoLines = mutableListOf<String>()

    // Blank fields are skipped, so a device with no info gives an empty string.
    StringUtils.takeIfNotNullOrWhitespace(this.getSpecializationName(context))?.let {
        infoLines.add(context.getString(R.string.wp_bluetooth_device_connection_device_info_specialization, it))
    }

    StringUtils.takeIfNotNullOrWhitespace(this.getManufacturerName())?.let {
        infoLines.add(context.getString(R.string.wp_bluetooth_device_connection_device_info_manufacturer, it))
    }

    StringUtils.takeIfNotNullOrWhitespace(this.getModelNumber())?.let {
        infoLines.add(context.getString(R.string.wp_bluetooth_device_connection_device_info_model_number, it))
    }

    return infoLines.joinToString("\n")
}

/**
 * The device name that was found during a Bluetooth Scan
 * @return the device name
 */
internal fun ScanResult.getScanDeviceName(): String {
    // Falls back to the device's own name when the advertisement carries none.
    return scanRecord?.deviceName ?: device.name ?: ""
}

/**
 * Formats a 4 character string to a UUID 16 format
 * @return a formatted UUID 16 string
 */
internal fun String.expandUuid16(): String {
    return when {
        // Anything that is not exactly four hex characters gives "", which UUID.fromString and
        // ParcelUuid.fromString reject.
        this.length == 4 && this.isHexString() -> "0000$this-0000-1000-8000-00805F9B34FB"
        else -> ""
    }
}

/**
 * Converts a UUID to a short UUID string.
 * Example: 12345678-4321-1234-5678-ABCDEF012345 -> 5678
 * @return the formatted short UUID
 */
internal fun UUID.toShortUuid(): String {
    // Takes characters 4 to 7 of the canonical string, the 16-bit part of a base UUID, e.g.
    // 00002A24-... gives "2A24". UUID.toString is lower case, which fromUuid's case-insensitive
    // match allows for.
    return this.toString().slice(4..7)
}

/**
 * Split a ByteArray given a delimiter.
 * @param delimiter the Byte filter
 * @return a list of byte arrays split by the filter
 */
internal fun ByteArray.splitBytes(delimiter: Byte): List<ByteArray> {
    val parts = mutableListOf<ByteArray>()
    var start = 0

    // Each delimiter closes a part, so consecutive delimiters give empty arrays.
    for (i in this.indices) {
        if (this[i] == delimiter) {
            parts.add(this.copyOfRange(start, i))
            start = i + 1
        }
    }

    // Always true, so a trailing part is always added: an empty input gives one empty array, and a
    // trailing delimiter gives a final empty array.
    if (start <= this.size) {
        parts.add(this.copyOfRange(start, this.size))
    }

    return parts
}

/**
 * Backwards compatibility wrapper for writing to a characteristic
 * @param char the Bluetooth Gatt Characteristic we're writing to
 * @param bytes the byte array value we're writing
 * @param writeType the type of write we're doing
 * @return whether the write started
 */
@RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
@Suppress("DEPRECATION")
internal fun BluetoothGatt.writeCharacteristicCompat(char: BluetoothGattCharacteristic, bytes: ByteArray, writeType: Int): Boolean {
    // From API 33 the value is passed in the call; older releases need it set on the
    // characteristic first.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        this.writeCharacteristic(char, bytes, writeType) == BluetoothStatusCodes.SUCCESS
    } else {
        // Older path: value and write type are stored on the shared characteristic object before
        // the write.
        char.value = bytes
        char.writeType = writeType
        this.writeCharacteristic(char)
    }
}

/**
 * Backwards compatibility wrapper for writing to a descriptor
 * @param descriptor the Bluetooth Gatt Descriptor we're writing to
 * @param bytes the byte array value we're writing
 * @return whether the write started
 */
@RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
@Suppress("DEPRECATION")
internal fun BluetoothGatt.writeDescriptorCompat(descriptor: BluetoothGattDescriptor, bytes: ByteArray): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        this.writeDescriptor(descriptor, bytes) == BluetoothStatusCodes.SUCCESS
    } else {
        // Older path: the value is stored on the descriptor before the write.
        descriptor.value = bytes
        this.writeDescriptor(descriptor)
    }
}

/**
 * Enabling device notifications
 * @param gatt the Bluetooth Gatt
 * @param notificationEnabled true if enabling notifications, otherwise false if disabling
 */
internal fun BluetoothGattCharacteristic.setNotificationEnabled(gatt: BluetoothGatt, notificationEnabled: Boolean) {
    // Hands off to BluetoothDeviceManager with the gatt's device.
    BluetoothDeviceManager.setNotifyValue(gatt.device, this, notificationEnabled)
}

/**
 * Checks if the bit at the given index of this Byte is set
 * @return true if set, otherwise false
 */
internal fun Byte.isBitSet(index: Int): Boolean {
    // Indexes outside 0 to 7 report false rather than throwing.
    if (index < 0 || index >= 8) return false
    // Masks off sign extension so bit 7 of a negative byte is tested correctly, e.g. 0x80 is 128,
    // not -128.
    val unsignedByte = this.toInt() and 0xFF
    return (unsignedByte and (1 shl index)) != 0
}

/**
 * Checks if this char has the property
 * @param property the property we want to check for
 * @return true if it has the property, otherwise false
 */
internal fun BluetoothGattCharacteristic.hasProperty(property: Int): Boolean {
    // True if any bit of property is set, so a combined mask passes when just one of its flags is
    // present.
    return (this.properties and property) != 0
}

/**
 * Checks if this descriptor is the Client Characteristic Configuration descriptor or not
 * @return true if this is the descriptor, otherwise false
 */
internal fun BluetoothGattDescriptor.isClientConfigDescriptor(): Boolean {
    // 2902 is the Client Characteristic Configuration descriptor on the Bluetooth base UUID; the
    // match ignores case because UUID.toString is lower case.
    return uuid.toString().equals("00002902-0000-1000-8000-00805F9B34FB", true)
}

/**
 * Checks if the UUIDs are equal to each other
 * @param other the other UUID we're comparing this UUID to
 * @return true if they're equal, otherwise false
 */
internal fun UUID.uuidEquals(other: UUID): Boolean {
    // Compares canonical strings without regard to case.
    return this.toString().equals(other.toString(), true)
}

/**
 * Drops the first byte from the byte array
 * @return the new byte array without the first byte
 */
internal fun ByteArray.dropFirstByte(): ByteArray {
    // An empty array gives an empty array.
    return drop(1).toByteArray()
}

/**
 * The Bluetooth Characteristic Type for this characteristic
 * @return The characteristic type
 */
internal fun BluetoothGattCharacteristic.getCharacteristicType(): BluetoothCharacteristicType {
    return BluetoothCharacteristicType.fromCharacteristic(this)
}

/**
 * Gets the Model Number from the device. Only available if Bluetooth Connection has been established
 * @return the model number, if any
 */
internal fun BluetoothDevice.getModelNumber(): String {
    val modelNumber = BluetoothDeviceManager.getDeviceInfo(this)?.getModelNumber()
    return modelNumber ?: ""
}

/**
 * Gets the Specialization Name from the device. Only available if Bluetooth Connection has been established
 * @return the specialization name, if any
 */
internal fun BluetoothDevice.getSpecializationName(context: Context): String {
    val specialization = BluetoothDeviceManager.getDeviceInfo(this)?.getSpecialization()
    return specialization?.displayString(context) ?: ""
}

/**
 * Checks if the device has the servies required for this app to work. This is checked after an
 * attempt to connect to the device
 * @return true if the device has the required services, otherwise false
 */
internal fun BluetoothGatt.hasRequiredServices(): Boolean {
    // The User Data and Reconnection Configuration services are not required.
    val requiredServices = listOf(
        BluetoothServiceType.GENERIC_HEALTH_SENSOR,
        BluetoothServiceType.DEVICE_INFORMATION,
        BluetoothServiceType.ELAPSED_TIME
    )

    // Returns false at the first missing service.
    requiredServices.forEach { serviceType ->
        this.findService(serviceType) ?: return false
    }

    return true
}

/**
 * Drops the first byte from the unsigned byte array
 * @return the new unsigned byte array without the first byte
 */
internal fun UByteArray.dropFirst(): UByteArray {
    // An empty array gives an empty array.
    return drop(1).toUByteArray()
}
