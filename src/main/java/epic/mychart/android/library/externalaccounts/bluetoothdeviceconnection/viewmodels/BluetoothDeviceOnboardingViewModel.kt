/*
 * Drives onboarding for linking a Bluetooth Low Energy health device. It gathers scan results,
 * tracks the chosen device, connects it through BluetoothDeviceManager and links it with
 * FlowsheetReadingsSyncer. Screen actions come in through the constructor lambdas. Scan and
 * selection state go back out as state flows and a Compose state list. The usual order is
 * checkExistingLink, then selectDevice, connectSelectedDevice, onGattConnected and linkDevice.
 * After a failure, clearSelection drops the device and restarts scanning.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.viewmodels

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.le.ScanResult
import android.content.Context

import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.ViewModel

import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.utilities.StringUtils

import epic.mychart.android.library.R
import epic.mychart.android.library.customobjects.CustomObjectError
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.enums.mdccodes.MdcCode
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.BluetoothServiceType
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.getScanDeviceName
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.models.ByteReader
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.supportclasses.BluetoothDeviceManager
import epic.mychart.android.library.externalaccounts.shared.interfaces.LinkExternalAccountListener
import epic.mychart.android.library.externalaccounts.shared.interfaces.ExternalAccountListener
import epic.mychart.android.library.externalaccounts.shared.interfaces.UnlinkExternalAccountListener
import epic.mychart.android.library.externalaccounts.shared.models.ExternalAccountInfo
import epic.mychart.android.library.externalaccounts.shared.supportclasses.ExternalAccountCache
import epic.mychart.android.library.externalaccounts.shared.supportclasses.FlowsheetReadingsSyncer
import epic.mychart.android.library.externalaccounts.shared.supportclasses.LinkedOrganizationStorage
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class BluetoothDeviceOnboardingViewModel(
    val onboardingSteps: ArrayList<IOnboardingComponentAPI.OnboardingStep>,
    val didLoadData: () -> Unit,
    val dismissWorkflow: () -> Unit,
    private val startScan: () -> Unit,
    private val stopScan: () -> Unit,
    val onDeviceLinked: (device: BluetoothDevice?) -> Unit,
    val showErrorAlert: (resourceId: Int) -> Unit,
    private val showExistingLinkAlert: () -> Unit
) : ViewModel() {
    private val context = MyChartManager.applicationContext
    private val onboardingApi: IOnboardingComponentAPI? = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Onboarding, IOnboardingComponentAPI::class.java)
    /**
     * Empty until a link succeeds; resolveDeviceName then prefers it over any scanned name.
     */
    private var deviceName: String = ""
    private val scanningState = MutableStateFlow(false)
    private val deviceSelectedState = MutableStateFlow(false)
    /**
     * Used only when checkExistingLink finds no cached account; after loading, the cache is read
     * again, and if it is still empty nothing happens.
     */
    private val linkCallback = object : ExternalAccountListener {
        override fun onLoaded() {
            ExternalAccountCache.getAccountForSource(FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY)?.run {
                handleAccountInfo(this)
            }
        }

        override fun onFailure(
            error: CustomObjectError?
        ) {
            showErrorAlert(R.string.wp_generic_data_cannot_be_loaded_message)
        }
    }
    val scanningFlow = scanningState.asStateFlow()
    val deviceSelectedFlow = deviceSelectedState.asStateFlow()
    /**
     * Holds one entry per device address, kept current by onScanResult.
     */
    val scanResults = mutableStateListOf<ScanResult>()
    var selectedDevice: BluetoothDevice? = null
        private set
    /**
     * Never cleared, so an ignored device stays out of the results for the life of this view
     * model.
     */
    private var ignoredAddresses: MutableList<String> = ArrayList()
    /**
     * Set when a link request starts and reset only on failure, so after a success further
     * linkDevice calls are dropped and cleanUp keeps the connection.
     */
    private var linkInProgress = false
    /**
     * Indexing the list means an empty steps list throws here.
     */
    private var currentStep: IOnboardingComponentAPI.OnboardingStep = onboardingSteps[0]

    /**
     * Every change to the selection goes through here, so selectedDevice and the flow never
     * disagree.
     */
    private fun setSelectedDevice(device: BluetoothDevice?) {
        selectedDevice = device
        deviceSelectedState.value = device != null
    }

    fun selectDevice(device: BluetoothDevice) {
        // Only the first pick enables the button; switching devices leaves it as it is.
        if (selectedDevice == null) {
            onboardingApi?.enablePositiveButton(context)
        }

        setSelectedDevice(device)
    }

    fun onGattConnected(gatt: BluetoothGatt) {
        // Connections reported on any other step record neither name nor specializations.
        if (currentStep == IOnboardingComponentAPI.OnboardingStep.BLE_SCANNING) {
            val scanRecord = scanResults.firstOrNull { it.device == selectedDevice }?.scanRecord
            BluetoothDeviceManager.setDeviceName(
                gatt.device,
                StringUtils.nullIfEmpty(scanRecord?.deviceName) ?: resolveDeviceName()
            )

            // The first byte of the sensor's service data gives how many codes follow. A first
            // byte of 2 makes two MdcCode.read calls, and null results are dropped.
            scanRecord?.serviceData?.get(BluetoothServiceType.GENERIC_HEALTH_SENSOR.getParcelUuid())
                ?.let {
                    val reader = ByteReader(it.toUByteArray())
                    val mdcCodes = reader.readByte().toInt().let { count ->
                        (0 until count).mapNotNull { MdcCode.read(reader) }
                    }
                    BluetoothDeviceManager.setSpecializations(gatt.device, mdcCodes)
                }
        }
    }

    fun onScanResult(scanResult: ScanResult) {
        val mac = scanResult.device.address
        // Ignored addresses and addresses already linked never enter the list.
        if (ignoredAddresses.contains(mac)) {
            return
        }
        if (LinkedOrganizationStorage.getMap()?.containsDevice(mac) == true) {
            return
        }
        // A repeat advert replaces the old entry in place, so a device at index 2 stays at index 2
        // with fresh data.
        val index = scanResults.indexOfFirst { it.device.address == mac }
        if (index == -1) {
            scanResults.add(scanResult)
        } else {
            scanResults[index] = scanResult
        }
    }

    fun connectSelectedDevice(context: Context) {
        // Without a selection nothing happens; otherwise scanning stops before the connection
        // starts.
        selectedDevice?.run {
            stopScanning()
            onboardingApi?.showOnboardingLoadingIndicator(context)
            BluetoothDeviceManager.connect(this, context)
        }
    }

    fun handleAccountInfo(externalAccountInfo: ExternalAccountInfo) {
        // This check runs before the link checks, so a disabled account shows its own alert rather
        // than the existing-link alert.
        if (!externalAccountInfo.isAllowExternalAccountLinking) {
            showErrorAlert(R.string.wp_deeplink_nosecurity)
            return
        }

        // do not allow the user to continue if there is another organization linked or an existing link in progress
        val hasLinkInProgress = externalAccountInfo.linkInformation.isStarted() && !externalAccountInfo.linkInformation.isCompleted()
        // A null map counts as no other organization, since only a false result blocks.
        val hasOtherOrgLinked = LinkedOrganizationStorage.getMap()?.isCurrentOrg() == false
        if (!hasLinkInProgress && !hasOtherOrgLinked) {
            didLoadData()
        } else {
            showExistingLinkAlert()
        }
    }

    fun ignoreDevice(device: BluetoothDevice) {
        ignoredAddresses.add(device.address)
        if (selectedDevice == device) {
            clearSelection()
        }
    }

    fun moveToNextStep() {
        // With steps A, B, C and current B, the step becomes C; later calls leave it at C.
        val currentIndex = onboardingSteps.indexOf(currentStep)
        // do nothing if the index is not found or we're on the final step
        if (currentIndex == -1 || currentIndex == onboardingSteps.size - 1) return
        currentStep = onboardingSteps[currentIndex + 1]
    }

    fun resolveDeviceName(): String {
        // Order of preference: the name saved on a successful link, then the selected device's
        // scanned name, then an empty string.
        return StringUtils.nullIfEmpty(deviceName) ?: (scanResults.firstOrNull { it.device == selectedDevice }?.getScanDeviceName()) ?: ""
    }

    fun linkDevice() {
        if (linkInProgress) {
            return
        }
        selectedDevice?.let { device ->
            BluetoothDeviceManager.getDeviceInfo(device)?.run {
                linkInProgress = true
                FlowsheetReadingsSyncer.linkDevice(
                    context,
                    this,
                    object : LinkExternalAccountListener {
                        override fun onSuccess(linkId: String) {
                            this@BluetoothDeviceOnboardingViewModel.deviceName = name
                            onDeviceLinked(device)
                        }

                        override fun onFailure(error: CustomObjectError?) {
                            // The caller hears of the failure first, with null; then the
                            // connection is dropped and the flag reset so a new attempt can start.
                            onDeviceLinked(null)
                            BluetoothDeviceManager.disconnect(device)
                            linkInProgress = false
                            clearSelection()
                        }
                    })
            }
        }
    }

    fun checkExistingLink() {
        // A cached account is checked at once. Otherwise the account loads with the stored link
        // id, or an empty id if none is stored.
        ExternalAccountCache.getAccountForSource(FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY)
            ?.run {
                handleAccountInfo(this)
            } ?: run {
            (LinkedOrganizationStorage.getMapForCurrentOrgAndPatient()?.getLinkId() ?: "")
                .let { linkId ->
                    FlowsheetReadingsSyncer.loadAccount(
                        linkId,
                        FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY,
                        linkCallback
                    )
                }
        }
    }

    fun clearSelection() {
        onboardingApi?.hideOnboardingLoadingIndicator(context)
        // This must run before the selection is cleared, since it matches on the current
        // selectedDevice.
        scanResults.removeAll { it.device == selectedDevice }
        setSelectedDevice(null)
        onboardingApi?.disablePositiveButton(context)

        startScanning()
    }

    fun startScanning() {
        // The flag makes repeated calls harmless, so the start and stop lambdas run only on a real
        // change.
        if (scanningState.value) {
            return
        }
        startScan()
        scanningState.value = true
    }

    fun stopScanning() {
        if (!scanningState.value) {
            return
        }
        stopScan()
        scanningState.value = false
    }

    fun unlinkDevice() {
        FlowsheetReadingsSyncer.unlinkSource(context,
            FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY,
            object : UnlinkExternalAccountListener {
                override fun onSucceeded() {
                    // Success reruns didLoadData, the same callback a passed link check calls.
                    didLoadData()
                }

                override fun onFailure(error: CustomObjectError?) {
                    showErrorAlert(R.string.wp_bluetooth_device_connection_unlinking_error_toast)
                }
            })
    }

    /** The screen is gone: scanning stops, and a device picked but not linked is let go */
    fun cleanUp() {
        stopScanning()
        // A device that is being linked, or was linked, keeps its connection.
        if (!linkInProgress) {
            selectedDevice?.let { BluetoothDeviceManager.disconnect(it) }
        }
    }
}
