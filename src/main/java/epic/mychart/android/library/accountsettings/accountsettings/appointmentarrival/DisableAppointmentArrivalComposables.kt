/*
 * Supplies the header image and body text lambdas for a captured-workflow screen that asks the
 * user to confirm turning off appointment arrival. The header lambda ignores its Boolean argument
 * and always draws the same drawable.
 */
package epic.mychart.android.library.accountsettings.accountsettings.appointmentarrival

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicBodyView
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicHeaderImageView
import epic.mychart.android.library.R
import epic.mychart.android.library.customobjects.MyChartManager

internal object DisableAppointmentArrivalComposables {

    /**
     * Draws the header image.
     */
    val headerImageContent: @Composable (Boolean) -> Unit =
        @Composable { _ -> BasicHeaderImageView(R.drawable.appointmentarrival_onboardingimage) }

    /**
     * Draws the body text.
     */
    val bodyTextContent: @Composable () -> Unit =
        @Composable {
                val title = LocalContext.current.getString(R.string.wp_account_settings_disable_appointment_arrival_header)
                // The application name fills the format argument of the description string; it is
                // read from the current Compose context each time the body composes.
                val bodyText = LocalContext.current.getString(R.string.wp_account_settings_disable_appointment_arrival_description,
                MyChartManager.getApplicationName(LocalContext.current))
                BasicBodyView(title, bodyText)
        }
}
