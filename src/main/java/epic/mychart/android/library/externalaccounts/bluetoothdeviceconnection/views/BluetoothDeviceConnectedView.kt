package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.views

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowInsetsCompat

import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.utilities.StringUtils

import epic.mychart.android.library.R
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.viewmodels.BluetoothDeviceOnboardingViewModel
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.springboard.BaseFeatureType

/**
 * Displays a success onboarding state after a Bluetooth device is connected.
 *
 * Shows a confirmation message whose body names the connected device, the MyChart brand and the
 * Track My Health feature, followed by a Finish button. Tapping Finish invokes the view model's
 * dismiss workflow callback.
 *
 * @param viewModel The [BluetoothDeviceOnboardingViewModel] providing onboarding state and callbacks
 * @param modifier  Optional [b2] passed to the onboarding step view
 */
@Composable
fun showConnectedView(viewModel: BluetoothDeviceOnboardingViewModel, modifier: WindowInsetsCompat? = null) {
    val context = LocalContext.current
    // showSingleStep is true, so this screen is presented on its own even though the full
    // onboarding step list is passed.
    val details = IOnboardingComponentAPI.OnboardingDetails(
        currentStep = IOnboardingComponentAPI.OnboardingStep.BLE_DEVICE_CONNECTED,
        onboardingSteps = viewModel.onboardingSteps,
        headerTitle = context.getString(R.string.wp_bluetooth_device_connection_title),
        headerImage = R.drawable.wp_connected_device,
        bodyCaption = context.getString(R.string.wp_bluetooth_device_connection_successful_body_caption),
        bodyContent = formatSuccessBody(context, viewModel.resolveDeviceName()),
        positiveButtonText = context.getString(R.string.wp_generic_finish),
        positiveButtonAction = { onFinishClick(viewModel) },
        showProgressIndicator = false
    )
    // When the onboarding component is not registered, getComponentAPI yields null and the safe
    // call skips rendering, so this step shows nothing rather than failing.
    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Onboarding, IOnboardingComponentAPI::class.java)
        ?.OnboardingStepView(
            onboardingDetails = details,
            insets = modifier
        )
}

/**
 * Formats the success confirmation message, substituting the device name, the brand name and the
 * Track My Health feature name into the localized template. Returns an empty string when the
 * device name or the brand name is unavailable.
 */
private fun formatSuccessBody(context: Context, deviceName: String?): String {
    // An empty device name is treated like null, so the body becomes an empty string instead of a
    // sentence with a blank device name.
    val resolvedDeviceName = StringUtils.nullIfEmpty(deviceName) ?: return ""
    // Without a current server there is no brand name, and the whole body is dropped rather than
    // partially filled.
    val brandName = WebServer.currentServer?.myChartBrandName ?: return ""
    // The template takes three arguments in this order: device name, brand name, then the Track My
    // Health feature name.
    return context.getString(
        R.string.wp_bluetooth_device_connection_successful_body_content,
        resolvedDeviceName,
        brandName,
        BaseFeatureType.TRACK_MY_HEALTH.getName(context)
    )
}

/**
 * Finish ends the whole workflow; no further onboarding step follows the connected state.
 */
private fun onFinishClick(viewModel: BluetoothDeviceOnboardingViewModel) {
    viewModel.dismissWorkflow()
}
