/*
 * Each GATT event passes through gattCallback, which ignores replaced connections and adapts both
 * callback shapes, into deviceCallback, which picks the next step. That step is discovery after
 * connecting, setup reads or the time write and live observations once services are ready, the
 * next pending read after each read, or the next command after each write. Reads wait in a queue
 * per device, while writes and descriptor writes share one queue for all devices. disconnect
 * clears every record for an address; a lost connection clears all of them except the pending
 * reads and the linked mark.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.supportclasses

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import androidx.core.content.IntentCompat
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.mdccodes.MdcCode
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.BluetoothCharacteristicType
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.bytesToString
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.dropFirstByte
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.findCharacteristic
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.findDeviceIdCharacteristic
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.getCharacteristicType
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.getClientConfigDescriptor
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.hasProperty
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.hasRequiredServices
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.splitBytes
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.startLiveObservations
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.toHexString
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.writeCharacteristicCompat
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.writeDescriptorCompat
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.interfaces.BluetoothDeviceCallback
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.interfaces.BluetoothDeviceListener
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models.BluetoothCommand
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models.ByteReader
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models.HealthDevice
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models.HealthObservation
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models.HealthObservationTimeStamp
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models.SetNotifyValue
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models.WriteCommand

/**
 * Holds the connected Bluetooth health devices and runs their GATT commands one at a time, the next
 * one starting when the device reports the previous write done.
 *
 * A device connected with [connect] is being set up by the connection screen: its information is read, the
 * screen's [BluetoothDeviceListener] is told each step, and it is bonded on request. A linked device connected
 * with [createPendingConnection] gets the phone's time and sends its live observations, each whole one handed
 * to [observationHandler]; when it goes away the device service is told ("LinkedBluetoothDeviceDisconnected").
 */
@SuppressLint("MissingPermission")
object BluetoothDeviceManager {
    /**
     * Keyed by hardware address. An entry lives from connect or createPendingConnection until
     * disconnect or a lost connection. Its gatt stays null until connectGatt returns or the first
     * state callback stores it, whichever comes first.
     */
    private val connectedDevices = mutableMapOf<String, ConnectedDevice>()
    private val commands = ArrayDeque<BluetoothCommand>()
    /**
     * Addresses connected for live observations rather than for setup. Membership picks the branch
     * in onGattReady, decides whether a loss is broadcast or told to the screen, and decides
     * whether bondReceiver reacts.
     */
    private val linkedAddresses = mutableSetOf<String>()
    /**
     * Characteristic types still to be read, per address. One read runs at a time, and
     * onCharacteristicRead starts the next.
     */
    private val pendingReads = mutableMapOf<String, ArrayDeque<BluetoothCharacteristicType>>()
    /**
     * The bytes gathered so far of the observation each device is sending, kept until its declared
     * length has arrived.
     */
    private val observationBytes = mutableMapOf<String, ByteArray>()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One screen listens at a time. setListener(null) stops further calls, including ones already
     * posted, because notifyListener reads this field only when its post runs.
     */
    private var listener: BluetoothDeviceListener? = null
    /**
     * Set on the first register call to the application context, then kept for the disconnect
     * broadcast.
     */
    private var appContext: Context? = null

    /** Takes each whole observation (its bytes, without the segment headers) that a linked device sends */
    var observationHandler: ((device: BluetoothDevice, bytes: ByteArray) -> Unit)? = null

    /**
     * Second stage of each GATT event: gattCallback unpacks the platform's arguments, and this
     * object decides what runs next.
     */
    private val deviceCallback = object : BluetoothDeviceCallback {
        override fun onDeviceConnected(device: BluetoothDevice) {
            connectedDevices[device.address]?.gatt?.discoverServices()
        }

        override fun onDeviceDisconnected(device: BluetoothDevice) {
            // A device already removed, for instance by disconnect(), gets no second cleanup or
            // broadcast.
            val connected = connectedDevices.remove(device.address) ?: return
            connected.gatt?.close()
            observationBytes.remove(device.address)
            // Its queued commands go too, so the shared queue is not left waiting on a write that
            // cannot complete.
            dropCommands(device.address)
            if (linkedAddresses.contains(device.address)) {
                appContext?.let {
                    BroadcastManager.sendBroadcast(it, Intent("LinkedBluetoothDeviceDisconnected")
                        .putExtra("BluetoothDeviceService#DeviceAddress", device.address))
                }
            } else {
                // A device being set up reports the loss to the screen as a connection error.
                connected.gatt?.let { gatt -> notifyListener { onConnectionError(gatt) } }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt) {
            // A device missing a required service is reported and dropped before any read or
            // write.
            if (gatt.hasRequiredServices()) {
                onGattReady(gatt)
            } else {
                notifyListener { onInvalidPeripheral(gatt.device) }
                disconnect(gatt.device)
            }
        }

        override fun onGattReady(gatt: BluetoothGatt) {
            // A linked device is first sent the current time, when it has that characteristic, and
            // then asked to start live observations. A device being set up is announced to the
            // screen, and its manufacturer name, model number and security levels are read in that
            // order.
            if (linkedAddresses.contains(gatt.device.address)) {
                gatt.findCharacteristic(BluetoothCharacteristicType.CURRENT_ELAPSED_TIME)?.let {
                    write(gatt.device, it, HealthObservationTimeStamp.generateFrom().toByteArray().toByteArray())
                }
                gatt.startLiveObservations()
            } else {
                notifyListener { onGattConnected(gatt) }
                read(gatt, BluetoothCharacteristicType.MANUFACTURER_NAME, BluetoothCharacteristicType.MODEL_NUMBER,
                    BluetoothCharacteristicType.SECURITY_LEVELS)
            }
        }

        override fun onCharacteristicRead(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic, value: ByteArray?) {
            // A failed read arrives as null and is skipped, but the next pending read still starts
            // below.
            if (value != null) {
                when (val type = characteristic.getCharacteristicType()) {
                    BluetoothCharacteristicType.MANUFACTURER_NAME -> updateInfo(device, manufacturer = value.bytesToString())
                    BluetoothCharacteristicType.MODEL_NUMBER -> updateInfo(device, model = value.bytesToString())
                    // Identifier reads fill in the device's uuid and also go to the screen. Name
                    // and model are only stored, and any other read goes straight to the screen.
                    BluetoothCharacteristicType.MEDICAL_UDI, BluetoothCharacteristicType.SERIAL_NUMBER, BluetoothCharacteristicType.SYSTEM_ID -> {
                        updateInfo(device, uuid = identifierOf(type, value))
                        notifyListener { onDeviceInformationRead(device, characteristic, value) }
                    }
                    else -> notifyListener { onCharacteristicRead(device, characteristic, value) }
                }
            }
            // The next read starts only from this callback, so reads on one device never overlap.
            connectedDevices[device.address]?.gatt?.let { readNext(it) }
        }

        // The write status is not looked at: any completion removes the head and advances the
        // command queue.
        override fun onCharacteristicWrite(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic, value: ByteArray?) = runNextCommand()

        override fun onDescriptorWrite(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic) = runNextCommand()

        override fun onCharacteristicChanged(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            if (characteristic.getCharacteristicType() == BluetoothCharacteristicType.LIVE_HEALTH_OBSERVATIONS) {
                onObservationSegment(device, value)
            }
        }
    }

    /**
     * First stage of GATT events: it ignores state changes from replaced connections and maps both
     * platform callback shapes onto deviceCallback.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // A connection closed by disconnect() is no longer held, and says nothing more
            val connected = connectedDevices[gatt.device.address] ?: return
            // A state change from an older BluetoothGatt for this address, one replaced by a later
            // connectGatt, is ignored.
            if (connected.gatt != null && connected.gatt !== gatt) return
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                // The gatt is stored here as well as after connectGatt, whichever runs first, so
                // later steps can always find it.
                connectedDevices[gatt.device.address] = connected.copy(gatt = gatt)
                deviceCallback.onDeviceConnected(gatt.device)
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                // Stored first so that onDeviceDisconnected closes this very gatt.
                connectedDevices[gatt.device.address] = connected.copy(gatt = gatt)
                deviceCallback.onDeviceDisconnected(gatt.device)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = deviceCallback.onServicesDiscovered(gatt)

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
            deviceCallback.onCharacteristicRead(gatt.device, characteristic, value.takeIf { status == BluetoothGatt.GATT_SUCCESS })

        @Deprecated("Before API 33")
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
            @Suppress("DEPRECATION") onCharacteristicRead(gatt, characteristic, characteristic.value ?: ByteArray(0), status)

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
            deviceCallback.onCharacteristicWrite(gatt.device, characteristic, null)

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
            deviceCallback.onDescriptorWrite(gatt.device, descriptor.characteristic)

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) =
            deviceCallback.onCharacteristicChanged(gatt.device, characteristic, value)

        @Deprecated("Before API 33")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) =
            @Suppress("DEPRECATION") onCharacteristicChanged(gatt, characteristic, characteristic.value ?: ByteArray(0))
    }

    /** The bond the connection screen asked for is made: the device's identifier is read next */
    private val bondReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val device = IntentCompat.getParcelableExtra(intent, BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java) ?: return
            // Bond changes of linked devices are ignored; only a device being set up reacts.
            if (linkedAddresses.contains(device.address)) return
            val gatt = connectedDevices[device.address]?.gatt ?: return
            // Other states, bonding in progress among them, do nothing; falling back to BOND_NONE
            // is reported as a connection error.
            when (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)) {
                BluetoothDevice.BOND_BONDED -> onBonded(gatt)
                BluetoothDevice.BOND_NONE -> notifyListener { onConnectionError(gatt) }
            }
        }
    }

    fun setListener(listener: BluetoothDeviceListener?) {
        this.listener = listener
    }

    fun connect(device: BluetoothDevice, context: Context) {
        register(context)
        // getDeviceInfo runs before the entry is replaced, so a name and specializations stored on
        // an earlier entry carry over. autoConnect false makes this a direct attempt.
        connectedDevices[device.address] = ConnectedDevice(device, null, getDeviceInfo(device))
        val gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        // Stores the returned gatt only if the state callback has not already stored one.
        connectedDevices[device.address]?.takeIf { it.gatt == null }?.let { connectedDevices[device.address] = it.copy(gatt = gatt) }
    }

    /** Connects a linked, bonded device whenever it is in reach, to take its live observations */
    fun createPendingConnection(device: BluetoothDevice, context: Context) {
        register(context)
        linkedAddresses.add(device.address)
        // An address already held, whether being set up or linked, keeps its connection and is
        // only marked as linked.
        if (connectedDevices.containsKey(device.address)) return
        connectedDevices[device.address] = ConnectedDevice(device, null, null)
        // autoConnect true lets the platform connect whenever the device becomes available.
        val gatt = device.connectGatt(context, true, gattCallback, BluetoothDevice.TRANSPORT_LE)
        connectedDevices[device.address]?.takeIf { it.gatt == null }?.let { connectedDevices[device.address] = it.copy(gatt = gatt) }
    }

    /** Bonds the device being set up; once bonded, its identifier is read */
    fun initiateBonding(device: BluetoothDevice) {
        val gatt = connectedDevices[device.address]?.gatt ?: return
        // An already bonded device has its identifier read at once. Otherwise createBond starts
        // bonding and bondReceiver reads the identifier on BOND_BONDED, unless the state already
        // reads bonded right after the call.
        if (device.bondState == BluetoothDevice.BOND_BONDED || device.createBond() && device.bondState == BluetoothDevice.BOND_BONDED) {
            onBonded(gatt)
        }
    }

    fun getDeviceInfo(device: BluetoothDevice): HealthDevice? = connectedDevices[device.address]?.info

    /** The name the device advertised, kept with its information */
    fun setDeviceName(device: BluetoothDevice, name: String) = updateInfo(device, name = name)

    /** The device's specializations as it advertised them, the first one its main one */
    fun setSpecializations(device: BluetoothDevice, codes: List<MdcCode>) = updateInfo(device, codes = codes)

    fun disconnect(device: BluetoothDevice) = disconnect(device.address)

    /** Closes the connection to the device with the hardware [address], if there is one */
    fun disconnect(address: String) {
        // Every record of the address is removed, the linked mark included. Since the entry is
        // gone, the coming loss triggers no broadcast.
        linkedAddresses.remove(address)
        pendingReads.remove(address)
        observationBytes.remove(address)
        // close follows disconnect to release the connection object.
        connectedDevices.remove(address)?.gatt?.let {
            it.disconnect()
            it.close()
        }
        dropCommands(address)
    }

    /** Drops the commands queued for [address]; if one of them was running, the next command starts */
    @Synchronized
    private fun dropCommands(address: String) {
        // The head of the queue is the command in flight. If it belongs to this address, the next
        // command must be started here or the queue stalls for every device. For example, dropping
        // A from [A write, B write, A notify] leaves [B write], which is then started.
        val inFlight = commands.firstOrNull()?.device?.address == address
        commands.removeAll { it.device.address == address }
        if (inFlight) commands.firstOrNull()?.let { run(it) }
    }

    fun write(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic, bytes: ByteArray) {
        // The command keeps the characteristic's type, not the object, and looks it up again on
        // the device's connection when it runs.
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

    private fun register(context: Context) {
        // Only the first call keeps a context and registers bondReceiver; later calls change
        // nothing, so the receiver is registered once.
        if (appContext == null) {
            appContext = context.applicationContext
            BroadcastManager.registerReceiver(context.applicationContext, bondReceiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
        }
    }

    private fun onBonded(gatt: BluetoothGatt) {
        // A device with no identifier characteristic gets no further read, and the screen hears
        // nothing more.
        gatt.findDeviceIdCharacteristic()?.let { read(gatt, it.getCharacteristicType()) }
    }

    /** Reads the characteristics of [types] the device has, one after the other */
    private fun read(gatt: BluetoothGatt, vararg types: BluetoothCharacteristicType) {
        pendingReads.getOrPut(gatt.device.address) { ArrayDeque() }.addAll(types)
        readNext(gatt)
    }

    private fun readNext(gatt: BluetoothGatt) {
        val types = pendingReads[gatt.device.address] ?: return
        while (types.isNotEmpty()) {
            // Types the device lacks, and reads that fail to start, are skipped and the next type
            // is tried; once a read starts, the loop returns and onCharacteristicRead resumes it.
            // For example, a request for manufacturer name, model number and security levels on a
            // device without a model number reads the name, then the security levels.
            val characteristic = gatt.findCharacteristic(types.removeFirst()) ?: continue
            if (gatt.readCharacteristic(characteristic)) return
        }
    }

    /** A serial number or UDI is text; a system id is 8 bytes, kept as hex */
    private fun identifierOf(type: BluetoothCharacteristicType, value: ByteArray): String? = when (type) {
        BluetoothCharacteristicType.SYSTEM_ID -> value.toHexString()
        // Flags, then the UDI's fields, each ended by a zero byte; the label comes first
        BluetoothCharacteristicType.MEDICAL_UDI -> value.dropFirstByte().splitBytes(0).firstOrNull { it.isNotEmpty() }?.bytesToString()
        else -> value.bytesToString()
    }

    @Synchronized
    private fun updateInfo(device: BluetoothDevice, name: String? = null, uuid: String? = null, manufacturer: String? = null,
                           model: String? = null, codes: List<MdcCode>? = null) {
        // Info is kept only for a held device; calls for any other address are dropped.
        val connected = connectedDevices[device.address] ?: return
        val info = connected.info
        // A fresh object is built each time, and each argument left null keeps the old value, so
        // reads arriving one by one build up the record. For example, codes [PULS_OXIM, BPM] set
        // the specialization to PULS_OXIM and subSpecializations to [BPM]. An empty list keeps the
        // old specialization but empties the rest. Only fields the constructor takes carry over.
        connected.info = HealthDevice(device.address, name ?: info?.name, uuid ?: info?.uuid, manufacturer ?: info?.manufacturerName,
            model ?: info?.modelNumber, codes?.firstOrNull() ?: info?.specialization, codes?.drop(1) ?: info?.subSpecializations)
    }

    /**
     * Joins the segments of an observation (each after its one-byte segment header) until the observation's own
     * length (bytes 1-2) is in, then hands it on.
     */
    private fun onObservationSegment(device: BluetoothDevice, value: ByteArray) {
        // An empty notification holds no segment header and is ignored.
        if (value.isEmpty()) return
        val bytes = (observationBytes[device.address] ?: ByteArray(0)) + HealthObservation.Segment(value.toUByteArray()).bytes.toByteArray()
        // Bytes 1-2 give the observation's little-endian length, counted from byte 0. With fewer
        // than three bytes the length is unknown, so MAX_VALUE keeps the bytes waiting. For
        // example, 20 bytes gathered with length bytes 1A 00 (26) wait for more; at 26 or more,
        // the first 26 go on.
        val length = if (bytes.size >= 3) ByteReader(bytes).apply { position = 1 }.readShort().toUShort().toInt() else Int.MAX_VALUE
        if (bytes.size < length) {
            observationBytes[device.address] = bytes
            return
        }
        observationBytes.remove(device.address)
        // Bytes past the length are dropped rather than kept for the next observation, and the
        // handler gets its own copy.
        observationHandler?.invoke(device, bytes.copyOf(length))
    }

    /** The screen hears of the device on the main thread, as GATT events come on a binder thread */
    private fun notifyListener(call: BluetoothDeviceListener.() -> Unit) {
        mainHandler.post { listener?.call() }
    }

    @Synchronized
    private fun queue(command: BluetoothCommand) {
        commands.addLast(command)
        // Only a command entering an empty queue starts now; otherwise it waits behind the one in
        // flight.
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
                // Enabling notification locally alone does not make the device send, so the client
                // configuration descriptor is written too, and that write's callback advances the
                // queue. A characteristic without the descriptor leaves the command unstarted.
                characteristic.getClientConfigDescriptor()?.let { gatt.writeDescriptorCompat(it, command.bytes) }
            }
            else -> null
        }
        // A command that did not start (no connection, characteristic or descriptor, or a refused
        // write) will get no callback. It is removed here and the next one run, which may chain
        // through several.
        if (started != true) runNextCommand()
    }
}
