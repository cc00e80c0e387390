/*
 * Keeps Bluetooth devices that are bonded to the phone and linked to an organization connected,
 * and uploads what they send. start launches the service with an org id, and each start command
 * stores that id, puts the service in the foreground and then either stops when Bluetooth is off
 * or asks BluetoothDeviceManager for a pending connection to every bonded linked device. Between
 * onCreate and onDestroy it serves as the manager's observation handler and listens for
 * broadcasts. A linked device disconnecting queues a new pending connection, and an unlinked
 * organization or Bluetooth powering off stops the service.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.services

import android.annotation.SuppressLint
import android.app.Notification
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.core.utilities.broadcast.createIntentFilter
import epic.mychart.android.library.R
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models.HealthObservation
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.supportclasses.BluetoothDeviceManager
import epic.mychart.android.library.externalaccounts.shared.supportclasses.FlowsheetReadingsSyncer
import epic.mychart.android.library.externalaccounts.shared.supportclasses.LinkedOrganizationStorage
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource
import epic.mychart.android.library.utilities.NotificationUtil
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Foreground service that keeps bonded linked Bluetooth devices connected and monitored for reconnect.
 */
@SuppressLint("MissingPermission")
internal class BluetoothDeviceService: Service() {

    /**
     * Changes only when a start command carries a usable id, so later starts without one keep the
     * earlier organization.
     */
    private var orgId = ""
    /**
     * Built once on the first start command and reused after that.
     */
    private var notification: Notification? = null
    /**
     * Assigned in onCreate, before onStartCommand reads it.
     */
    private lateinit var bluetoothAdapter: BluetoothAdapter

    companion object {
        /**
         * True from onCreate until onDestroy.
         */
        var running = AtomicBoolean(false)

        /** Starts the service, or has it connect any newly linked device, for the organization [orgId] */
        fun start(context: Context, orgId: String) {
            // The extra key must match the one read in onStartCommand, which calls startForeground
            // as a service started this way requires.
            ContextCompat.startForegroundService(context,
                Intent(context, BluetoothDeviceService::class.java).putExtra("BluetoothDeviceService#OrgId", orgId))
        }
    }
    /**
     * Reacts only to the actions registered in onCreate; a null intent matches no branch.
     */
    private val broadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "LinkedBluetoothDeviceDisconnected" -> onDeviceDisconnected(intent)
                "BluetoothOrgUnlinked" -> stopSelf()
                BluetoothAdapter.ACTION_STATE_CHANGED -> onBluetoothStateChanged(context, intent)
            }
        }
    }

    /**
     * Gives an empty set when the adapter is off or the call throws SecurityException, so callers
     * then connect nothing.
     */
    private fun getBondedDevices(): Set<BluetoothDevice> {
        if (!bluetoothAdapter.isEnabled) {
            return emptySet()
        }
        return try {
            bluetoothAdapter.bondedDevices
        } catch (e: SecurityException) {
            emptySet()
        }
    }

    /**
     * Android 10 and above needs a foreground service type to start into foreground.
     */
    private fun startForegroundCompat(notification: Notification) {
        // Both branches use the same notification id, so later calls update the same notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(52025, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        } else {
            startForeground(52025, notification)
        }
    }

    private fun onBluetoothStateChanged(context: Context?, intent: Intent) {
        // Only STATE_OFF acts; other states, and a missing extra read as -1, are ignored.
        if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
            context?.let {
                NotificationUtil.showApplicationErrorNotification(it,
                    NotificationUtil.ensureHealthDataChannel(it),
                    it.getString(R.string.wp_bluetooth_powered_off_notification), orgId)
            }
            // Stops even when no context is available for the notification.
            stopSelf()
        }
    }

    /**
     * Reconnects only when there is a linked map, the broadcast carries an address, a bonded
     * device has that address and the map contains it; otherwise nothing happens.
     */
    private fun onDeviceDisconnected(intent: Intent) {
        val devices = getBondedDevices()
        LinkedOrganizationStorage.getMap()?.let {
            intent.getStringExtra("BluetoothDeviceService#DeviceAddress")?.let {
                devices.find {device  -> device.address == it }
            }?.takeIf { device ->
                it.containsDevice(device.address)
            }?.let { device ->
                BluetoothDeviceManager.createPendingConnection(device, this)
            }
        }
    }

    /**
     * Runs on every start command, queuing a pending connection for each bonded device the linked
     * map contains.
     */
    private fun connectBondedLinkedDevices() {
        val devices = getBondedDevices()
        LinkedOrganizationStorage.getMap()?.let {
            devices.filter { device -> it.containsDevice(device.address) }
                .forEach { device -> BluetoothDeviceManager.createPendingConnection(device, this) }
        }
    }

    override fun onBind(intent: Intent): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Paired with the unregister in onDestroy.
        BroadcastManager.registerReceiver(this, broadcastReceiver,
            createIntentFilter("BluetoothOrgUnlinked",
                "LinkedBluetoothDeviceDisconnected",
                BluetoothAdapter.ACTION_STATE_CHANGED)
        )
        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = bluetoothManager.adapter
        running.set(true)
        // Observations reach uploadObservation only while the service exists; onDestroy clears the
        // handler.
        BluetoothDeviceManager.observationHandler = ::uploadObservation
    }

    override fun onDestroy() {
        super.onDestroy()
        BroadcastManager.unregisterReceiver(this, broadcastReceiver)
        running.set(false)
        BluetoothDeviceManager.observationHandler = null
    }

    /**
     * Uploads the readings of an observation a linked device sent, to the organization it is linked at, for the
     * rows the organization takes from Bluetooth devices.
     */
    private fun uploadObservation(device: BluetoothDevice, bytes: ByteArray) {
        // Returns without uploading when there is no linked map or the device isn't in it.
        val map = LinkedOrganizationStorage.getMap() ?: return
        val healthDevice = map.findDeviceByAddress(device.address) ?: return
        // A null parse result becomes an empty list, so nothing is synced.
        val readings = HealthObservation.fromBytes(bytes, healthDevice)?.toReadings(map).orEmpty()
        if (readings.isNotEmpty()) {
            // Readings are grouped by typeCode into mutable lists, one per type; the completion
            // callback does nothing.
            FlowsheetReadingsSyncer.syncReadings(map.getDataSyncUrl(), map.getLinkId(),
                readings.groupBy { it.typeCode }.mapValues { it.value.toMutableList<Any>() }, false,
                FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY) { }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        orgId = StringUtils.takeIfNotNullOrWhitespace(intent?.getStringExtra("BluetoothDeviceService#OrgId")) ?: orgId

        //Makes foreground service, also when it stops at once: one started with startForegroundService must
        // call startForeground before it stops
        notification = notification ?: NotificationUtil.createBluetoothNotification(this, orgId)
        // The notification keeps the orgId from the first start, even if a later start changes
        // orgId.
        startForegroundCompat(notification!!)

        // Checked only after going foreground; START_NOT_STICKY keeps the system from recreating
        // the service while Bluetooth is off.
        if (!bluetoothAdapter.isEnabled) {
            stopSelf()
            return START_NOT_STICKY
        }

        connectBondedLinkedDevices()
        // START_STICKY asks the system to recreate the service after it is killed, and the intent
        // may then be null.
        return START_STICKY
    }
}
