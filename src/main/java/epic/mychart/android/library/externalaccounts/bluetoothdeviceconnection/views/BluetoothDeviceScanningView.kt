/*
 * Builds the scanning step of the device onboarding flow and hands it to the onboarding component
 * to draw. Scanning starts when the step enters composition. Each scan result becomes a list item,
 * and a tap records the device in the view model and in local state so the item shows as picked.
 * The connect button stays disabled until the view model holds a selected device. Connect and
 * cancel go straight to the view model.
 */
package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.views

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowInsetsCompat

import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp

import epic.mychart.android.library.R
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.viewmodels.BluetoothDeviceOnboardingViewModel

/**
 * The scanning step: scans while shown, lists the health devices found, and connects the one the user picks.
 */
@Composable
fun bluetoothDeviceScanningView(viewModel: BluetoothDeviceOnboardingViewModel, insets: WindowInsetsCompat? = null) {
    // The context supplies every string here and is handed to connectSelectedDevice when the user
    // confirms.
    val context = LocalContext.current
    // A picked device is passed to the list items only while this flow reports true, so the view
    // model can clear the mark without this view resetting selectedDevice.
    val deviceSelected by viewModel.deviceSelectedFlow.collectAsState()
    // The state is seeded once from the view model and then changed only by taps, which makes the
    // list redraw with the new pick.
    var selectedDevice by remember { mutableStateOf(viewModel.selectedDevice) }
    // The Unit key runs the scan once each time the step enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.startScanning() }
    val details = IOnboardingComponentAPI.OnboardingDetails(
        currentStep = IOnboardingComponentAPI.OnboardingStep.BLE_SCANNING,
        onboardingSteps = viewModel.onboardingSteps,
        headerTitle = context.getString(R.string.wp_bluetooth_device_connection_title),
        headerImage = R.drawable.wp_scanning_device,
        bodyContentView = {
            Column {
                MyChartText(text = context.getString(R.string.wp_bluetooth_device_connection_scanning_body_caption), fontRamp = FontRamp.H4)
                viewModel.scanResults.forEach { result ->
                    BluetoothDeviceListItemView(result, selectedDevice.takeIf { deviceSelected }) {
                        viewModel.selectDevice(it)
                        // The view model is told first; the local state then changes so the tapped
                        // item redraws as chosen.
                        selectedDevice = it
                    }
                }
            }
        },
        positiveButtonText = context.getString(R.string.wp_bluetooth_device_connection_connect_button_text),
        isPositiveButtonDisabled = viewModel.selectedDevice == null,
        positiveButtonAction = { viewModel.connectSelectedDevice(context) },
        cancelButtonAction = { viewModel.dismissWorkflow() },
        showProgressIndicator = false
    )
    // If no onboarding component is registered, the safe call leaves the step undrawn.
    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Onboarding, IOnboardingComponentAPI::class.java)
        ?.OnboardingStepView(details, insets)
}
