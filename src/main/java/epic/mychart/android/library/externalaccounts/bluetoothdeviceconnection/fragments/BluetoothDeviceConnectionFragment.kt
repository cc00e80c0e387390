/*
 * Runs a Compose pager that takes the user through Bluetooth permissions, a scan for health-sensor
 * devices and a connected page, while a BluetoothDeviceOnboardingViewModel decides when each step
 * happens. onCreate builds the step list, registers this fragment as the BluetoothDeviceManager
 * listener and gives the view model lambdas for loading, closing, scanning, selection, errors and
 * an existing-link prompt. On first composition the fragment checks that the adapter is on and
 * then asks the view model about an existing link; a spinner shows until the view model clears
 * isLoadingData. Device-manager callbacks post UI work to the main looper, and dialog choices go
 * back to the view model as link, unlink, clear-selection or bonding calls. advanceToNextPage
 * needs pagerState and coroutineScope, which are set only after the pager has composed.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.fragments

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentActivity
import com.brivitra.patientengagement.core.R as CoreR
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI.OnboardingStep
import com.brivitra.patientengagement.core.component.dismissComponent
import com.brivitra.patientengagement.core.compose.ComposableHostComponentFragment
import com.brivitra.patientengagement.core.permissions.IOnProminentDisclosuresCompleted
import com.brivitra.patientengagement.core.permissions.PermissionGroup
import com.brivitra.patientengagement.core.permissions.PermissionProminentDisclosure
import com.brivitra.patientengagement.core.permissions.PermissionUtil as CorePermissionUtil
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.PEThemeProvider
import epic.mychart.android.library.R
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.dialogs.DialogFactory
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.BluetoothCharacteristicType
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.BluetoothServiceType
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.getCharacteristicType
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.extensions.getDeviceInfoText
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.interfaces.BluetoothDeviceListener
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.services.BluetoothDeviceService
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.supportclasses.BluetoothDeviceManager
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.viewmodels.BluetoothDeviceOnboardingViewModel
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.views.bluetoothDeviceScanningView
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.views.showConnectedView
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.views.showPermissionsView
import epic.mychart.android.library.externalaccounts.shared.supportclasses.ExternalAccountCache
import epic.mychart.android.library.externalaccounts.shared.supportclasses.LinkedOrganizationStorage
import epic.mychart.android.library.general.PersonProvider
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource
import epic.mychart.android.library.utilities.PermissionUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Fragment used to manage Bluetooth device connection for WP
 */
@SuppressLint("MissingPermission")
class BluetoothDeviceConnectionFragment : ComposableHostComponentFragment(), BluetoothDeviceListener, PermissionUtil.PermissionHost {
    /**
     * Looked up once at construction and may be null; advanceToNextPage uses a safe call, so the
     * loading-indicator hide is skipped when no onboarding API is registered.
     */
    private val onboardingApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Onboarding, IOnboardingComponentAPI::class.java)
    /**
     * Set by launchPermissionRequest and returned by getRequestPermissionListener, so the
     * permission launcher's result reaches whoever asked; only the latest request's listener is
     * kept.
     */
    private var permissionRequestListener: PermissionUtil.PermissionRequestListener? = null
    /**
     * Nullable, which is why launchPermissionRequest uses a safe call; when it is null a
     * permission request is silently not launched.
     */
    private val permissionLauncher = PermissionUtil.createPermissionLauncher(this)
    /**
     * Registered as a field initializer because AndroidX requires activity-result registration
     * before the fragment is created; the result only re-runs the enabled check.
     */
    private val enableBluetoothLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { result: ActivityResult -> onEnableBluetoothResult(result) }
    /**
     * Assigned during composition from the view model's step list and read by the pager's page
     * count and page lookup; reading it before the non-loading branch has composed throws.
     */
    private lateinit var pages: ArrayList<IOnboardingComponentAPI.OnboardingStep>
    private lateinit var filteredPages: List<IOnboardingComponentAPI.OnboardingStep>
    /**
     * Set in DeviceConnectionPager from LocalContext.current.
     */
    private lateinit var context: Context
    /**
     * Set in DeviceConnectionPager together with coroutineScope; advanceToNextPage reads both, so
     * it can only run after the pager has been composed.
     */
    private lateinit var pagerState: PagerState
    private lateinit var coroutineScope: CoroutineScope
    private lateinit var isLoadingData: MutableState<Boolean>
    private lateinit var viewModel: BluetoothDeviceOnboardingViewModel
    /**
     * Resolved on first use, and the non-null cast needs the fragment to be attached at that
     * point; checkBluetoothEnabled is normally the first reader.
     */
    private val bluetoothAdapter: BluetoothAdapter by lazy {
        (activity?.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    }
    /**
     * Resolved on the first scan start or stop and reused afterward.
     */
    private val bluetoothLeScanner: BluetoothLeScanner by lazy { bluetoothAdapter.bluetoothLeScanner }
    /**
     * Matches only advertisements that carry the generic health sensor service UUID, so other BLE
     * devices never reach the view model.
     */
    private val scanFilter: ScanFilter = ScanFilter.Builder().setServiceUuid(
        BluetoothServiceType.GENERIC_HEALTH_SENSOR.getParcelUuid()).build()
    /**
     * Low-latency mode scans most aggressively, trading battery for faster discovery.
     */
    private val scanSettings: ScanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        .build()
    /**
     * Each matched advertisement goes to the view model; a scan failure is only logged with its
     * platform error code, with no retry and no UI.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            viewModel.onScanResult(result)
        }

        override fun onScanFailed(errorCode: Int) {
            Log.e("MyChart", "onScanFailed: code $errorCode")
        }
    }

    @Composable
    override fun ComposableContent(padding: Float) {
        // Starts true, so the spinner shows until the view model calls its first callback from
        // onCreate, which sets this to false.
        isLoadingData =  remember {
            mutableStateOf(true)
        }
        // The Unit key runs the effect once when this content enters composition, not on every
        // recomposition, so the adapter check starts with the first frame.
        LaunchedEffect(Unit) {
            checkBluetoothEnabled()
        }
        if(isLoadingData.value){
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
                    .background(colorResource(CoreR.color.wp_ExtremelyLightGrey)),
                contentAlignment = Alignment.Center
            ) {
                // Needs a current theme, since the lookup uses a non-null assertion.
                CircularProgressIndicator(
                    modifier = Modifier.size(36.dp),
                    color = Color(
                        PEThemeProvider.getCurrentTheme()!!.getBrandedColor(LocalContext.current, IPETheme.BrandedColor.TINT_COLOR)
                    )
                )
            }
        }else{
            // rememberSaveable holds the step list across recompositions.
            pages = rememberSaveable { viewModel.onboardingSteps }
            filteredPages = pages.filter { it != OnboardingStep.WELCOME }
            Column(
                modifier =
                Modifier
                    .background(
                        color = Color(
                            PEThemeProvider.getCurrentTheme()!!.getBrandedColor(LocalContext.current, IPETheme.BrandedColor.BACKGROUND_COLOR)
                        )
                    ),
                verticalArrangement = Arrangement.Center
            ) {
                DeviceConnectionPager(windowInsets.value)
            }
        }
    }

    @Composable
    override fun getTitle(): String {
        // Empty because the toolbar is hidden.
        return ""
    }

    override fun showToolbar(): Boolean {
        return false
    }

    override val showCloseButton: Boolean get() {
        return false
    }

    /**
     * Renders the onboarding content in a paged view.
     *
     * @param insets Insets passed on to each page.
     */
    @Composable
    fun DeviceConnectionPager(insets: WindowInsetsCompat? = null) {
        // The page count follows the step list: with permissions missing there are three pages
        // (BLE_PERMISSIONS, BLE_SCANNING, BLE_DEVICE_CONNECTED); otherwise there are two.
        pagerState = rememberPagerState(pageCount = { pages.size })
        // Kept in fields so handlers outside composition, such as advanceToNextPage, can scroll
        // the pager.
        context = LocalContext.current
        coroutineScope = rememberCoroutineScope()

        // The page index maps directly into pages, so page 0 is whichever step onCreate put first.
        HorizontalPager(state = pagerState) {
            GetPageForPager(pages[it], insets)
        }
    }

    /**
     * Renders the specific screen for a given onboarding step.
     *
     * @param step The current onboarding step to render.
     * @param insets Insets passed on to the page.
     */
    @Composable
    fun GetPageForPager(
        step: OnboardingStep?,
        insets: WindowInsetsCompat? = null
    ) {
        // The permission page gets a lambda that starts the disclosure-then-request chain;
        // WELCOME, null or any other step renders an empty spacer.
        when (step) {
            OnboardingStep.BLE_PERMISSIONS -> showPermissionsView({ showProminentDisclosure() }, viewModel, insets)
            OnboardingStep.BLE_SCANNING -> bluetoothDeviceScanningView(viewModel, insets)
            OnboardingStep.BLE_DEVICE_CONNECTED -> showConnectedView(viewModel, insets)
            else -> Spacer(Modifier.fillMaxSize())
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The manager's GATT and read callbacks reach this fragment until onDestroy clears the
        // listener.
        BluetoothDeviceManager.setListener(this)

        // Scanning and connected are always present; the permission step may be put in front of
        // them below.
        val onboardingSteps = arrayListOf(OnboardingStep.BLE_SCANNING, OnboardingStep.BLE_DEVICE_CONNECTED)

        // If every permission is already granted, the pager opens straight on the scanning page.
        if (!CorePermissionUtil.hasPermissions(
                requireContext(),
                PermissionProminentDisclosure.BLUETOOTH_DEVICE_CONNECTION.permissions
            )
        ) {
            onboardingSteps.add(0, OnboardingStep.BLE_PERMISSIONS)
        }

        // In order, the lambdas are: end loading, close, start scan, stop scan, device selected,
        // show error by string resource, and existing-connection prompt.
        viewModel = BluetoothDeviceOnboardingViewModel(
            onboardingSteps,
            { isLoadingData.value = false },
            { closeHost() },
            { startScanAction() },
            { stopScanAction() },
            { onDeviceSelected(it) },
            { showGenericError(it) },
            { showExistingConnectionDialog() }
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared before cleanup so the manager stops calling into a destroyed fragment.
        BluetoothDeviceManager.setListener(null)
        try {
            // Any exception from cleanUp is swallowed so teardown is not interrupted.
            viewModel.cleanUp()
        } catch (ignored: Exception) {
        }
    }

    ///region Device Listener/Callbacks
    override fun onGattConnected(gatt: BluetoothGatt) {
        viewModel.onGattConnected(gatt)
    }

    override fun onInvalidPeripheral(device: BluetoothDevice) {
        // The message is built on the calling thread, and the toast goes to the main thread
        // through post.
        val message = getString(
            R.string.wp_bluetooth_device_connection_invalid_peripheral,
            device.name,
            MyChartManager.getApplicationName(requireContext())
        )
        post { showInvalidPeripheralToast(message) }
        // Handed to the view model straight away, without waiting for the posted toast.
        viewModel.ignoreDevice(device)
    }

    override fun onDeviceInformationRead(
        device: BluetoothDevice,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) {

        // Reads for any device other than the current selection are dropped.
        if (device != viewModel.selectedDevice) return

        // Stops without linking when the manager has no stored info for the device.
        val linkedDevice = BluetoothDeviceManager.getDeviceInfo(device) ?: return
        val cachedInfo = ExternalAccountCache.getAccountForSource(FlowsheetReadingExternalSource.BLUETOOTH_LOW_ENERGY)
        // If the cached BLE account shows this deviceId linked by another user, linking waits on a
        // dialog: Override links and Leave disconnects and clears the selection. Otherwise the
        // device is linked at once.
        if (cachedInfo != null && cachedInfo.isLinkedByOtherUser(linkedDevice.deviceId)) {

            val title = getString(R.string.wp_generic_failure_title)
            val message = getString(
                R.string.wp_bluetooth_device_connection_already_linked_message,
                device.name,
                WebServer.currentServer?.myChartBrandName
            )

            // Buttons: "Override" and "Leave as-is"
            val overrideText = getString(
                R.string.wp_bluetooth_device_connection_already_linked_override_button
            )
            val leaveText = getString(
                R.string.wp_health_links_leave_as_is_button
            )

            post { showAlreadyLinkedDialog(title, message, overrideText, leaveText) }
            return
        }

        viewModel.linkDevice()
    }

    override fun onConnectionError(gatt: BluetoothGatt) {
        // Uses the GATT's device name in the message, then clears the selection so the view model
        // no longer holds the failed device.
        val message = getString(R.string.wp_bluetooth_device_connection_unknown_error, gatt.device.name)
        post { showGattErrorToast(message) }
        viewModel.clearSelection()
    }

    override fun onCharacteristicRead(
        device: BluetoothDevice,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) {
        // Only a SECURITY_LEVELS read opens the connect confirmation; other characteristic reads
        // are ignored here.
        when (characteristic.getCharacteristicType()) {
            BluetoothCharacteristicType.SECURITY_LEVELS -> post { showConnectionConfirmationAction() }
            else -> {}
        }
    }
    ///endregion Device Listener/Callbacks

    ///region Event Handlers
    private fun onDeviceSelected(device: BluetoothDevice?) {
        // A null device gives a linking-error toast and no page change.
        if (device == null) {
            post { showLinkingErrorToast() }
            return
        }

        // The pager moves on first, then the device is disconnected here and the background
        // service is started with the linked org id; with no stored org map the service is not
        // started.
        advanceToNextPage()

        BluetoothDeviceManager.disconnect(device)
        // From here the device service keeps the linked device connected and takes its readings
        LinkedOrganizationStorage.getMap()?.let { BluetoothDeviceService.start(requireContext(), it.getOrgId()) }
    }

    private fun onEnableBluetoothResult(result: ActivityResult) {
        // The result code is ignored, and the adapter state is checked again, so the disabled
        // dialog shows again if Bluetooth is still off.
        checkBluetoothEnabled()
    }
    ///endregion Event Handlers

    ///region Main Actions
    private fun startScanAction() {
        // Passes the field callback so that stopScan below can stop this exact scan; a different
        // callback instance would not match.
        bluetoothLeScanner.startScan(listOf(scanFilter), scanSettings, scanCallback)
    }

    private fun stopScanAction() {
        bluetoothLeScanner.stopScan(scanCallback)
    }
    ///endregion Main Actions

    private fun checkBluetoothEnabled() {
        // When the adapter is off, the dialog offers settings or cancel, and cancel closes the
        // host. Only when the adapter is on does the view model check for an existing link.
        if (!bluetoothAdapter.isEnabled) {
            DialogFactory.showResourceConfirmationDialog(
                requireContext(),
                R.string.wp_generic_failure_title,
                R.string.wp_bluetooth_device_connection_bluetooth_disabled_message,
                R.string.wp_generic_go_to_settings,
                R.string.wp_generic_cancel,
                false,
                object : DialogFactory.DialogCallback {
                    override fun onPositiveClick(dialogInterface: DialogInterface, which: Int) {
                        val targetIntent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                        // resolveActivity returns null when no app handles the Bluetooth settings
                        // action, so general Settings opens instead; both go through the launcher
                        // so that returning triggers a recheck.
                        val launchIntent =
                            if (targetIntent.resolveActivity(requireActivity().packageManager)
                                == null
                            ) Intent(Settings.ACTION_SETTINGS) else targetIntent
                        enableBluetoothLauncher.launch(launchIntent)
                    }

                    override fun onNegativeClick(dialogInterface: DialogInterface, which: Int) {
                        closeHost()
                        return
                    }

                    override fun onDismiss(dialogInterface: DialogInterface) {}
                }
            )
        } else {
            viewModel.checkExistingLink()
        }
    }

    ///region Permissions
    override fun launchPermissionRequest(
        permissions: Array<out String>,
        listener: PermissionUtil.PermissionRequestListener?
    ) {
        // Stored before launching so the result callback can find the listener.
        permissionRequestListener = listener
        permissionLauncher?.launch(permissions)
    }

    override fun getRequestPermissionListener(): PermissionUtil.PermissionRequestListener? {
        return permissionRequestListener
    }

    override fun getHostActivity(): ComponentActivity {
        // requireActivity throws if the fragment is detached.
        return requireActivity() as FragmentActivity
    }

    override fun getHostContext(): Context {
        return requireContext()
    }

    override fun <I, O> registerForResult(
        contract: ActivityResultContract<I, O>,
        callback: ActivityResultCallback<O>
    ): ActivityResultLauncher<I> {
        // Delegates to the fragment's own registration, so PermissionUtil registers contracts
        // against this fragment's lifecycle.
        return registerForActivityResult(contract, callback)
    }

    fun showProminentDisclosure() {
        // Accepting starts the chain Bluetooth, then location, then background location, then the
        // next page. Declining shows a long toast on the main thread and closes the host.
        CorePermissionUtil.showProminentDisclosures(
            requireContext(),
            PermissionProminentDisclosure.BLUETOOTH_DEVICE_CONNECTION,
            object : IOnProminentDisclosuresCompleted {
                override fun onAccepted() {
                    requestBluetoothPermissions()
                }

                override fun onDeclined() {
                    post {
                        Toast.makeText(requireContext(),
                            R.string.wp_prominent_disclosures_skip_missing_permission_toast,
                            Toast.LENGTH_LONG)
                            .show()
                    }
                    closeHost()
                }
            }
        )
    }

    private fun requestBluetoothPermissions() {
        // Passes 0 for the rationale title and message; only the background-location stage passes
        // string resources.
        requestPermissionsFor(
            PermissionGroup.BLUETOOTH_ALL,
            0,
            0
        ) { requestLocationPermissions() }
    }

    /**
     * Runs only after the Bluetooth group is granted.
     */
    private fun requestLocationPermissions() {
        requestPermissionsFor(
            PermissionGroup.LOCATION,
            0,
            0
        ) { requestBackgroundLocationPermission() }
    }

    private fun requestBackgroundLocationPermission() {
        // The last stage: granting it advances the pager past the permission page.
        requestPermissionsFor(
            PermissionGroup.BACKGROUND_LOCATION,
            R.string.wp_bluetooth_device_connection_background_location_permissions_rationale_title,
            R.string.wp_bluetooth_device_connection_background_location_permissions_rationale_message
        ) { advanceToNextPage() }
    }
    ///endregion Permissions

    ///region Navigation Helpers
    private fun advanceToNextPage() {
        // Does nothing on the last page; for example, with 3 pages and current page 2, the desired
        // index 3 equals pageCount. Otherwise it scrolls, hides the onboarding loader and moves
        // the view model on.
        var desiredPageIndex = pagerState.currentPage + 1
        if (desiredPageIndex == pagerState.pageCount) return
        coroutineScope.launch { pagerState.animateScrollToPage(desiredPageIndex) }
        onboardingApi?.hideOnboardingLoadingIndicator(requireContext())
        viewModel.moveToNextStep()
    }

    private fun closeHost() {
        // Dismisses this component by its fragment id through the component host, if there is one.
        getComponentHost()?.dismissComponent(id)
    }
    ///endregion Navigation Helpers

    ///region Dialog & Toasts

    /**
     * Custom [DialogFactory.DialogCallback] for handling positive and negative clicks in the already linked prompt
     */
    private class ConnectionConfirmListener(private val fragment: BluetoothDeviceConnectionFragment) : DialogFactory.DialogCallback {

        override fun onPositiveClick(dialogInterface: DialogInterface, which: Int) {
            // Override the existing link
            fragment.viewModel.linkDevice()
        }

        override fun onNegativeClick(dialogInterface: DialogInterface, which: Int) {
            // Leave as is: disconnect the device and clear the selection
            fragment.viewModel.selectedDevice?.let {
                BluetoothDeviceManager.disconnect(it)
            }
            fragment.viewModel.clearSelection()
        }

        override fun onDismiss(dialogInterface: DialogInterface) {
            // no-op
        }
    }

    private fun showConnectionConfirmationAction() {
        // Nothing is shown if the selection was cleared before this posted block ran.
        val selectedDevice = viewModel.selectedDevice ?: return

        val title = getString(
            R.string.wp_bluetooth_device_connection_confirmation_alert_title,
            viewModel.resolveDeviceName()
        )

        // The device info text becomes the dialog body, with the resolved device name in the
        // title.
        val message = selectedDevice.getDeviceInfoText(
            requireContext())
        val positive = getString(R.string.wp_bluetooth_device_connection_connect_button_text)
        val negative = getString(R.string.wp_generic_cancel)

        // Both buttons read viewModel.selectedDevice again when clicked, so they act on the
        // selection at click time, not at show time.
        DialogFactory.showConfirmationDialog(
            requireContext(),
            title,
            message,
            positive,
            negative,
            false,
            object : DialogFactory.DialogCallback {
                override fun onPositiveClick(dialogInterface: DialogInterface, which: Int) {
                    // Initiate bonding for the selected device
                    viewModel.selectedDevice?.let { BluetoothDeviceManager.initiateBonding(it) }
                }

                override fun onNegativeClick(dialogInterface: DialogInterface, which: Int) {
                    // User chose not to connect — disconnect the device and clear any selection
                    viewModel.selectedDevice?.let { BluetoothDeviceManager.disconnect(it) }
                    viewModel.clearSelection()
                }

                override fun onDismiss(dialogInterface: DialogInterface) {
                    // no-op
                }
            }
        )
    }

    private fun showExistingConnectionDialog() {
        // The application name fills the dependent-alias slot; a missing org or nickname becomes
        // an empty string.
        val dependentAlias = MyChartManager.getApplicationName(requireContext())
        val org = WebServer.currentServer?.organizationName.orEmpty()
        val accountName = PersonProvider.getCurrentPerson()?.nickname.orEmpty()
        val connectionName = getString(R.string.wp_bluetooth_name)
        val brand = connectionName

        val title = getString(R.string.wp_health_links_existing_connection_title)
        val body = getString(
            R.string.wp_health_links_existing_connection_message,
            dependentAlias,
            connectionName,
            brand,
            accountName,
            org
        )

        val positive = getString(R.string.wp_health_links_override_existing_connection_button)
        val negative = getString(R.string.wp_health_links_leave_as_is_button)

        // Override unlinks the current link through the view model; leave-as-is closes the host
        // without changing anything.
        DialogFactory.showConfirmationDialog(
            requireContext(),
            title,
            body,
            positive,
            negative,
            false,
            object : DialogFactory.DialogCallback {
                override fun onPositiveClick(dialogInterface: DialogInterface, which: Int) {
                    // Override existing connection.
                    viewModel.unlinkDevice()
                }

                override fun onNegativeClick(dialogInterface: DialogInterface, which: Int) {
                    closeHost()
                    return
                }

                override fun onDismiss(dialogInterface: DialogInterface) {
                    // no-op
                }
            }
        )
    }

    private fun showInvalidPeripheralToast(message: String) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT)
            .show()
    }

    private fun showAlreadyLinkedDialog(
        title: String,
        message: String,
        positive: String,
        negative: String
    ) {
        // Uses ConnectionConfirmListener, so Override calls linkDevice and Leave disconnects the
        // selected device and clears the selection.
        DialogFactory.showConfirmation(
            requireContext(),
            title,
            message,
            positive,
            negative,
            ConnectionConfirmListener(this)
        )
    }

    private fun showGattErrorToast(message: String) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT)
            .show()
    }

    private fun showLinkingErrorToast() {
        Toast.makeText(requireContext(), R.string.wp_bluetooth_device_connection_linking_error_toast,
            Toast.LENGTH_SHORT).show()
    }

    private fun showGenericError(messageResourceId: Int) {
        // Dismissing the alert in any way closes the host; the button handler itself does nothing.
        DialogFactory.showErrorAlert(
            requireContext(),
            R.string.wp_generic_failure_title,
            messageResourceId,
            0,
            object : DialogFactory.DismissCallback {
                override fun onDismiss(dialogInterface: DialogInterface) {
                    closeHost()
                }

                override fun onButtonClicked(dialogInterface: DialogInterface, which: Int) {
                    // no-op

                }
            }
        )
    }
    ///endregion Dialog & Toasts

    private fun requestPermissionsFor(
        group: PermissionGroup,
        titleId: Int,
        messageId: Int,
        onGranted: () -> Unit
    ) {
        // Denials always show the missing-permissions error. A retry calls this method again with
        // the same arguments, so the user can retry until they grant or deny; denial closes the
        // host, and opening settings does nothing here.
        PermissionUtil.requestPermissionGroup(
            this,
            group,
            titleId,
            messageId,
            PermissionUtil.DeniedPermissionBehaviorEnum.ALWAYS_SHOW_ERROR,
            R.string.wp_generic_failure_title,
            R.string.wp_bluetooth_device_connection_missing_permissions_message_android,
            R.string.wp_utils_permission_set_permissions,
            R.string.wp_generic_cancel,
            true,
            object : PermissionUtil.PermissionResultCallback {
                override fun onRetryRequested() {
                    requestPermissionsFor(group, titleId, messageId, onGranted)
                }

                override fun onPermissionsGranted() {
                    onGranted()
                }

                override fun onPermissionsDenied() {
                    closeHost()
                }

                override fun onOpenSettings() {
                    // no-op
                }
            }
        )
    }

    /**
     * Posts a block of code onto the UI thread.
     *
     * @param block The block of code to run
     */
    private fun post(block: () -> Unit) {
        // Each call makes a new main-looper Handler; the block runs on a later message, even when
        // called on the main thread.
        Handler(Looper.getMainLooper()).post(block)
    }
}
