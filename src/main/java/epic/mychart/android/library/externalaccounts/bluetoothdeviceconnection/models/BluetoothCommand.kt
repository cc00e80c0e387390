package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models

import android.bluetooth.BluetoothDevice

/** A GATT operation queued for a device; a device runs one at a time */
internal abstract class BluetoothCommand {
    /**
     * Commands are matched to a device by its hardware address.
     */
    abstract val device: BluetoothDevice
}
