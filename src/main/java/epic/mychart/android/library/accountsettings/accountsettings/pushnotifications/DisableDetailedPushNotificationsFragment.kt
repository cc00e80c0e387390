/*
 * Shows a full-screen captured workflow that asks the user to turn off detailed push
 * notifications, and applies that choice when the primary button is pressed. The fragment draws
 * its own layout with no toolbar. It reuses the header and body lambdas from
 * PushNotificationsComposables and builds a single primary button with a negative tone. Confirming
 * stores the disabled setting for the current user, sets RESULT_OK on the hosting activity and
 * then dismisses the component. The two other callbacks passed to the workflow only dismiss, so
 * the activity result is left as it was. createIntent wraps a new instance in ComponentActivity.
 */
package epic.mychart.android.library.accountsettings.accountsettings.pushnotifications

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import com.brivitra.patientengagement.core.component.dismissComponent
import com.brivitra.patientengagement.core.compose.ComposableHostComponentFragment
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicButtonView
import com.brivitra.patientengagement.core.compose.capturedworkflow.ButtonDetail
import com.brivitra.patientengagement.core.compose.capturedworkflow.CapturedWorkflowDetails
import com.brivitra.patientengagement.core.compose.capturedworkflow.CapturedWorkflowView
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import epic.mychart.android.library.R
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.general.PersonProvider
import epic.mychart.android.library.pushnotifications.DetailedPushManager
import kotlin.collections.listOf

internal class DisableDetailedPushNotificationsFragment : ComposableHostComponentFragment() {

    //region Start override functions
    override fun shouldApplyWindowInsets(): Boolean = false

    override fun shouldShowToolbar(): Boolean = false

    override val isFullScreen: Boolean = true

    @Composable
    override fun getTitle(): String = ""
    //endregion

    @Composable
    override fun ComposableContent(horizontalMargin: Float) {
        Box(modifier = Modifier.fillMaxSize()) {
            // The button row is passed as a lambda so the workflow view decides where it is
            // composed. The loading flag is remembered so it survives recomposition of this
            // lambda, and it starts as false.
            val primaryButtonContent: @Composable () -> Unit = {
                val buttonTitle = LocalContext.current.getString(R.string.wp_account_settings_disable_appointment_arrival_action)
                val isLoading = remember { mutableStateOf(false) }
                val primaryButtonDetail = ButtonDetail(
                    buttonTitle,
                    { finishWithResult() },
                    priority = ButtonPriority.PRIMARY,
                    tone = ButtonTone.NEGATIVE,
                    isLoading = isLoading
                )
                BasicButtonView(listOf(primaryButtonDetail))
            }

            // The arguments are positional: the title string, the header, the body and the primary
            // button content, followed by further flags and callbacks. Both callback slots point
            // at closeHost, so only the primary button records a result.
            val workflowDetail = CapturedWorkflowDetails(
                LocalContext.current.getString(R.string.wp_account_settings_detailed_push_notifications_disable_header),
                PushNotificationsComposables.getDetailedHeaderComposable(),
                PushNotificationsComposables.getDetailedBodyComposable(),
                primaryButtonContent,
                null,
                true,
                { closeHost() },
                false,
                null,
                { closeHost() }
            )

            // Insets come from the host's windowInsets state and are handed to the workflow view,
            // because the fragment returns false from shouldApplyWindowInsets.
            CapturedWorkflowView(
                workflowDetail,
                windowInsets.value
            )
        }
    }

    //region Start helper functions
    private fun closeHost() {
        // Nothing happens if no component host is attached.
        getComponentHost()?.dismissComponent(id)
    }

    private fun finishWithResult() {
        val userContext = PersonProvider.userContext
        // Stores the setting as disabled for the user context that PersonProvider currently holds.
        DetailedPushManager.setDetailedPushEnabled(context, userContext, false, null)
        // If the fragment is detached, activity is null, so no result is set, but the component is
        // still dismissed. The result is set before closeHost so that it is in place when the
        // component is dismissed.
        activity?.setResult(Activity.RESULT_OK)
        closeHost()
    }
    //endregion

    //region Companion
    companion object {
        /**
         * Each call builds a new fragment inside a ComponentActivity intent. Start it for a result
         * to find out whether the user disabled the setting.
         */
        fun createIntent(context: Context): Intent {
            return ComponentActivity.makeIntent(
                context,
                DisableDetailedPushNotificationsFragment()
            )
        }
    }
    //endregion
}
