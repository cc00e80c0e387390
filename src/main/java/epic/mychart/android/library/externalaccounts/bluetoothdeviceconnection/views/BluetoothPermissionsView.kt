package epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowInsetsCompat

import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI

import epic.mychart.android.library.R
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.viewmodels.BluetoothDeviceOnboardingViewModel

/**
 * Displays the information step for the Bluetooth scanning permissions flow.
 *
 * The Continue button invokes [requestPermissions]; the other actions invoke the view model's
 * dismiss workflow callback.
 *
 * @param requestPermissions Callback that requests the Bluetooth permissions
 * @param viewModel          The [BluetoothDeviceOnboardingViewModel] providing onboarding state and callbacks
 * @param modifier           Optional [b2] passed to the onboarding step view
 */
@Composable
fun showPermissionsView(requestPermissions: () -> Unit, viewModel: BluetoothDeviceOnboardingViewModel, modifier: WindowInsetsCompat? = null) {
    val context = LocalContext.current
    val details = IOnboardingComponentAPI.OnboardingDetails(
        currentStep = IOnboardingComponentAPI.OnboardingStep.BLE_PERMISSIONS,
        onboardingSteps = viewModel.onboardingSteps,
        headerTitle = context.getString(R.string.wp_bluetooth_device_connection_title),
        headerImage = R.drawable.wp_scanning_device,
        bodyCaption = context.getString(R.string.wp_bluetooth_device_connection_permissions_body_caption),
        bodyContent = context.getString(
            R.string.wp_bluetooth_device_connection_permissions_body_content_android,
            MyChartManager.getApplicationName(context)
        ),
        positiveButtonText = context.getString(R.string.wp_generic_continue),
        positiveButtonAction = { onRequestPermissionsClick(requestPermissions) },
        negativeButtonAction = { onSkipClick(viewModel) },
        cancelButtonAction = { onScanClick(viewModel) },
        showProgressIndicator = false
    )
    // A null component API means nothing is drawn, and the permission request can then never be
    // triggered from this screen.
    ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Onboarding, IOnboardingComponentAPI::class.java)
        ?.OnboardingStepView(
            onboardingDetails = details,
            insets = modifier
        )
}

/**
 * Permissions are requested through the caller-supplied callback, keeping this view free of any
 * Activity or launcher.
 */
private fun onRequestPermissionsClick(requestPermissions: () -> Unit) {
    requestPermissions()
}

private fun onSkipClick(viewModel: BluetoothDeviceOnboardingViewModel) {
    viewModel.dismissWorkflow()
}

/**
 * Despite its name, this handler dismisses the workflow exactly like skipping does.
 */
private fun onScanClick(viewModel: BluetoothDeviceOnboardingViewModel) {
    viewModel.dismissWorkflow()
}
