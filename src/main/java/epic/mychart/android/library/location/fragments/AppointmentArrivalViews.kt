package epic.mychart.android.library.location.fragments

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicBodyView
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicButtonView
import com.brivitra.patientengagement.core.compose.capturedworkflow.ButtonDetail
import com.brivitra.patientengagement.core.session.UserContext
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.PushNotificationRegistrationHelper
import epic.mychart.android.library.location.LocationDialogs
import epic.mychart.android.library.utilities.AppPreferences

/**
 * A composable lambda the Java singletons keep, as the composable type it is. A plain cast checks the arity, which a
 * composable lambda reports wrongly (2), so it would throw.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> composableLambda(lambda: Any): T = lambda as T

/** Has accessibility services read [text] out when the screen shows it. */
@Composable
fun AnnouncementEffect(text: String) {
    // Keyed on text, so the announcement repeats only when the text changes, not on every
    // recomposition.
    val view = LocalView.current
    LaunchedEffect(text) { view.announceForAccessibility(text) }
}

/**
 * The permissions step of the arrival onboarding: why the feature needs the location all the time, and the button
 * that asks for it (precise location first, then in the background, as Android requires). The answer ends the
 * onboarding (LocationDialogs) and closes it.
 */
@Composable
fun UserContext?.GetDefaultAnalyticsView() {
    // Null when the context is not an AppCompatActivity; then the onboarding result is still
    // handled but nothing is closed.
    val activity = LocalContext.current as? AppCompatActivity
    val finish = { isGranted: Boolean ->
        LocationDialogs.handleOnboardingResult(activity, isGranted)
        PushNotificationRegistrationHelper.saveDevice(AppPreferences.getDevice(), false, null) // the server learns the feature's status
        activity?.finish()
    }
    // Declared before the precise launcher because that launcher's callback starts this one.
    val background = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { finish(it) }
    // Only a fine-location grant goes on; approximate location alone counts as a refusal.
    val precise = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
            background.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else {
            finish(false)
        }
    }
    Column {
        BasicBodyView(
            stringResource(R.string.wp_appointment_arrival_permissions_title),
            stringResource(R.string.wp_appointment_arrival_permissions_explanation, this@GetDefaultAnalyticsView?.organization?.myChartBrandName.orEmpty())
        )
        BasicButtonView(listOf(ButtonDetail(
            text = stringResource(R.string.wp_appointment_arrival_permissions_button),
            onClick = { precise.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) }
        )))
    }
}
