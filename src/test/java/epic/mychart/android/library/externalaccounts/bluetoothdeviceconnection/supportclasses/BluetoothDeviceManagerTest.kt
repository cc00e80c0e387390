/*
 * Checks the bytes and descriptor values the device manager writes to start and stop live
 * observations on a Generic Health Sensor device. A GATT service is built by hand with a control
 * point and a live-observations characteristic, each carrying a configuration descriptor. That
 * service, plus the device information and elapsed time services, is handed to the shadow of the
 * connection that connect opens. After discovery, a write the connection refuses is queued, to
 * show the commands after it still run. The start and stop extension calls are then judged by the
 * descriptors and the last bytes written.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.supportclasses

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.BluetoothCharacteristicType
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.BluetoothServiceType
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.startLiveObservations
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.stopLiveObservations
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** The bytes the phone writes to a Generic Health Sensor device to start and stop live observations */
@RunWith(AndroidJUnit4::class)
class BluetoothDeviceManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * getRemoteDevice needs only a well-formed address; no real device has to exist.
     */
    private val device: BluetoothDevice = context.getSystemService(BluetoothManager::class.java).adapter.getRemoteDevice("00:11:22:33:44:55")

    private fun characteristic(type: BluetoothCharacteristicType, properties: Int) =
        BluetoothGattCharacteristic(type.getUUID(), properties, BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
            // The standard client characteristic configuration descriptor, where enabling
            // notifications or indications is written; the assertions read it back as
            // descriptors[0].
            addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"), BluetoothGattDescriptor.PERMISSION_WRITE))
        }

    @Test
    fun liveObservationsAreSubscribedStartedAndStopped() {
        // Write carries the commands, and indicate is the property the start call enables on this
        // characteristic.
        val controlPoint = characteristic(BluetoothCharacteristicType.GHS_CONTROL_POINT,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_INDICATE)
        // Notify only, so start writes the notification value, not the indication value, to its
        // descriptor.
        val live = characteristic(BluetoothCharacteristicType.LIVE_HEALTH_OBSERVATIONS, BluetoothGattCharacteristic.PROPERTY_NOTIFY)
        val service = BluetoothGattService(BluetoothServiceType.GENERIC_HEALTH_SENSOR.getUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(controlPoint)
        service.addCharacteristic(live)

        BluetoothDeviceManager.connect(device, context)
        // The shadow keeps every GATT the device has opened; last() is the one connect just
        // opened.
        val gatt = shadowOf(device).bluetoothGatts.last()
        // Services must be added before discoverServices for discovery to report them.
        shadowOf(gatt).addDiscoverableService(service)
        // The other services a device needs to be kept connected
        listOf(BluetoothServiceType.DEVICE_INFORMATION, BluetoothServiceType.ELAPSED_TIME).forEach {
            shadowOf(gatt).addDiscoverableService(BluetoothGattService(it.getUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY))
        }
        // Lets the shadow accept enabling notifications on both characteristics, which the start
        // call does.
        shadowOf(gatt).allowCharacteristicNotification(controlPoint)
        shadowOf(gatt).allowCharacteristicNotification(live)
        gatt.discoverServices()
        // A write the connection refuses to start is dropped, so the commands after it still run
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY)
        // The bytes here do not matter; only the refusal does.
        BluetoothDeviceManager.write(device, controlPoint, byteArrayOf(0x09))
        // Restored before start, so the writes below succeed.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS)

        gatt.startLiveObservations()
        // Start subscribes first: indications on the control point, notifications on the live
        // characteristic, then it writes 0x01 to the control point.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, controlPoint.descriptors[0].value)
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, live.descriptors[0].value)
        assertArrayEquals(byteArrayOf(0x01), shadowOf(gatt).latestWrittenBytes)

        gatt.stopLiveObservations()
        // Stop writes 0x02; the descriptors are not checked after stopping.
        assertArrayEquals(byteArrayOf(0x02), shadowOf(gatt).latestWrittenBytes)
    }
}
