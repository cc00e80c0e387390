/*
 * Hosts a full-screen screen that confirms turning off appointment arrival. It fills a
 * CapturedWorkflowDetails with the header and body lambdas from
 * DisableAppointmentArrivalComposables plus two buttons, and passes it to CapturedWorkflowView.
 * The primary, negative-toned button runs onDisableClicked, which saves the setting as off, stops
 * monitoring, broadcasts the change, sets RESULT_OK on the activity and closes the component. The
 * Cancel button and the top cancel action only close the component, leaving the activity result
 * unset. The screen is opened through createIntent, which wraps a new fragment in a
 * ComponentActivity intent.
 */
package epic.mychart.android.library.accountsettings.accountsettings.appointmentarrival

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.brivitra.patientengagement.core.compose.ComposableHostComponentFragment
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicButtonView
import com.brivitra.patientengagement.core.compose.capturedworkflow.ButtonDetail
import com.brivitra.patientengagement.core.compose.capturedworkflow.CapturedWorkflowDetails
import com.brivitra.patientengagement.core.compose.capturedworkflow.CapturedWorkflowView
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import epic.mychart.android.library.R
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.location.AppointmentArrivalMonitoringManager
import epic.mychart.android.library.utilities.LocationUtil

class DisableAppointmentArrivalFragment : ComposableHostComponentFragment() {

    @Composable
    override fun ComposableContent(forBottomNavigationBar: Float) {
        Box(modifier = Modifier.fillMaxSize()) {
            val title = LocalContext.current.getString(R.string.wp_account_settings_disable_appointment_arrival_title)

            val details = CapturedWorkflowDetails(activityTitle = title, progressDots = null,
                    headerImageContent = DisableAppointmentArrivalComposables.headerImageContent,
                    bodyContent = DisableAppointmentArrivalComposables.bodyTextContent,
                    buttonContent = {
                        BasicButtonView(
                            listOf(
                                ButtonDetail(
                                    text = LocalContext.current.getString(R.string.wp_account_settings_disable_appointment_arrival_action),
                                    onClick = { onDisableClicked() },
                                    priority = ButtonPriority.PRIMARY,
                                    tone = ButtonTone.NEGATIVE),
                                ButtonDetail(
                                    text = LocalContext.current.getString(R.string.wp_generic_button_title_cancel),
                                    onClick = { componentHost?.closeComponent(id) },
                                    priority = ButtonPriority.SECONDARY,
                                    tone = ButtonTone.NEUTRAL
                                )
                            )
                        )
                    },
                    showCancelButton = true,
                    onCancelButtonPressed = { componentHost?.closeComponent(id) })

            // The window insets are read from state here so the workflow view recomposes
            // when they change.
            CapturedWorkflowView(details, windowInsets.value)
        }

    }

    /**
     * The setting is saved as disabled before monitoring stops and before the broadcast goes out,
     * so a listener that reads the setting when it receives the broadcast already sees the new
     * value.
     */
    private fun onDisableClicked()  {
        LocationUtil.setAppointmentArrivalEnabled(false)
        // requireContext throws IllegalStateException if the fragment is not attached to a
        // context.
        AppointmentArrivalMonitoringManager.stopAllMonitoring(requireContext())
        // Let listeners know that the appointment arrival settings changed
        BroadcastManager.sendBroadcast(requireContext(),
            "epic.mychart.android.library.broadcast.AppointmentLocationManager#ACTION_APPOINTMENT_ARRIVAL_SETTINGS_CHANGED")
        // The result is set before the component closes, so the launching screen receives
        // RESULT_OK only on this path. If the fragment has no activity, the safe call skips
        // setting the result.
        activity?.setResult(Activity.RESULT_OK)
        componentHost?.closeComponent(id)
    }

    /**
     * The empty title is not what the user sees. The visible title is the activityTitle passed
     * into CapturedWorkflowDetails, and shouldShowTitle turns off the host's own title.
     */
    @Composable
    override fun getTitle():  String =""

    /**
     * The host's back button is hidden. In its place, the screen offers its own cancel action and
     * the two buttons.
     */
    override fun shouldShowBackButton(): Boolean = false
    override fun isCapturedWorkflow(): Boolean =true
    override fun shouldShowTitle(): Boolean =false

    companion object {
           fun createIntent(context: Context): Intent {
               return ComponentActivity.makeIntent(context, DisableAppointmentArrivalFragment())
            }
    }
}
