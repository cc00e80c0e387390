/*
 * Shows the second and last step of the appointment arrival workflow, which the onboarding
 * screen's begin button opens with the UserContext it received. The factory stores that context in
 * the arguments bundle, and the userContext getter reads it back. The body is built from it and
 * the button area is left empty. The only way out shown here is the workflow back button, which
 * closes this component.
 */
package epic.mychart.android.library.location.fragments

import android.os.Build
import android.os.Bundle

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import com.brivitra.patientengagement.core.compose.ComposableHostComponentFragment
import com.brivitra.patientengagement.core.compose.capturedworkflow.CapturedWorkflowDetails
import com.brivitra.patientengagement.core.compose.capturedworkflow.CapturedWorkflowView
import com.brivitra.patientengagement.core.compose.capturedworkflow.ProgressDotDetails
import com.brivitra.patientengagement.core.session.UserContext

import epic.mychart.android.library.R

/**
 * This fragment shows permission info for appointment arrival.
 * Displayed after onboarding is completed.
 */
class AppointmentArrivalPermissionsDisplayFragment : ComposableHostComponentFragment() {

    /***************************
     * AppointmentArrivalPermissionsDisplayFragment
     ***************************/

    companion object Factory {
        /**
         * Uses the same "userContext" key as the getter below; a mismatch would leave the body
         * built from a null context.
         */
        fun newInstance(userContext: UserContext): AppointmentArrivalPermissionsDisplayFragment {
            val fragment = AppointmentArrivalPermissionsDisplayFragment()
            val args = Bundle()
            args.putParcelable("userContext", userContext)
            fragment.arguments = args
            return fragment
        }
    }

    /***************************
     * Composable UI
     ***************************/

    override val isToolbarEnabled: Boolean
        get() = true

    override val isHeaderVisible: Boolean
        get() = false

    override val isBackEnabled: Boolean
        get() = false

    @Composable
    override fun getTitle(): String {
        return ""
    }

    @Composable
    override fun ComposableContent(padding: Float) {
        Box(modifier = Modifier.fillMaxSize()) {
            // Progress shows step 1 of 2 following the onboarding screen's 0 of 2; the in-workflow
            // back button closes this component, while isBackEnabled stays false and the cancel
            // button is hidden.
            CapturedWorkflowView(
                CapturedWorkflowDetails(
                    activityTitle = LocalContext.current.getString(R.string.wp_account_settings_appointment_arrival_title),
                    headerImageContent = null,
                    bodyContent = { userContext.GetDefaultAnalyticsView() },
                    buttonContent = composableLambda(AppointmentArrivalPermissionsSingletons.emptyContentLambda),
                    progressDots = ProgressDotDetails(currentNumber = 1, totalNumber = 2),
                    showBackButton = true,
                    onBackButtonPressed = {
                        componentHost?.closeComponent(id)
                    },
                    showCancelButton = false,
                ),
                showLoadingView.value,
            )
        }
    }

    /**
     * Reads the argument again on each access, with the typed getParcelable overload from API 33
     * on and the deprecated one before.
     */
    private val userContext: UserContext?
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments?.getParcelable("userContext", UserContext::class.java)
        } else {
            @Suppress("DEPRECATION")
            arguments?.getParcelable("userContext")
        }
}
