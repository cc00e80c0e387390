/*
 * Presents the first of two onboarding screens for appointment arrival and routes the user from
 * there. The host creates it through the factory, which stores the UserContext in the arguments
 * bundle that the userContext getter later reads back. Choosing to begin opens the permissions
 * screen as a new workflow and closes this one. Declining saves the device registration, then
 * hands a false result to LocationDialogs and closes the component once the save reports any
 * outcome. Each start of the fragment also notifies LocationUtil.
 */
package epic.mychart.android.library.location.fragments

import android.os.Build
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import com.brivitra.patientengagement.core.component.NavigationType
import com.brivitra.patientengagement.core.compose.ComposableHostComponentFragment
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicBodyView
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicButtonView
import com.brivitra.patientengagement.core.compose.capturedworkflow.ButtonDetail
import com.brivitra.patientengagement.core.compose.capturedworkflow.CapturedWorkflowDetails
import com.brivitra.patientengagement.core.compose.capturedworkflow.CapturedWorkflowView
import com.brivitra.patientengagement.core.compose.capturedworkflow.ProgressDotDetails
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone

import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.PushNotificationRegistrationHelper
import epic.mychart.android.library.customobjects.CustomObjectError
import epic.mychart.android.library.location.LocationDialogs
import epic.mychart.android.library.utilities.AppPreferences
import epic.mychart.android.library.utilities.LocationUtil

/**
 * This fragment shows the onboarding info for AppointmentArrival and decides where to go next depending on the user's decision.
 */
class AppointmentArrivalOnboardingFragment : ComposableHostComponentFragment() {

    /***************************
     * AppointmentArrivalOnboardingFragment
     ***************************/

    companion object Factory {
        /**
         * Stores the UserContext under the "userContext" key, which the private userContext getter
         * reads back, so both strings must stay identical or the getter returns null.
         */
        fun newInstance(userContext: UserContext): AppointmentArrivalOnboardingFragment {
            val fragment = AppointmentArrivalOnboardingFragment()
            val args = Bundle()
            args.putParcelable("userContext", userContext)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Reports onboarding as not accepted (false) to LocationDialogs before closing this component;
     * the safe cast passes null when the hosting activity is not an AppCompatActivity.
     */
    private fun dismissFlow() {
        LocationDialogs.handleOnboardingResult(activity as? AppCompatActivity, false)
        componentHost?.closeComponent(id)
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

    /**
     * Returns an empty title, while the screen's title string is passed as activityTitle to
     * CapturedWorkflowView instead.
     */
    @Composable
    override fun getTitle(): String {
        return ""
    }

    @Composable
    override fun ComposableContent(padding: Float) {
        val context = LocalContext.current
        AnnouncementEffect(context.getString(R.string.wp_appointment_arrival_onboarding_announcement))

        Box(modifier = Modifier.fillMaxSize()) {
            // Progress dots show step 0 of 2 here and the permissions screen shows step 1 of 2, so
            // the two screens read as one two-step flow; showLoadingView.value is read on each
            // composition.
            CapturedWorkflowView(
                CapturedWorkflowDetails(
                    activityTitle = LocalContext.current.getString(R.string.wp_account_settings_appointment_arrival_title),
                    headerImageContent = composableLambda(AppointmentArrivalOnboardingSingletons.headerImageLambda),
                    bodyContent = {
                        BasicBodyView(
                            headerText = LocalContext.current.getString(R.string.wp_appointment_arrival_onboarding_activity_title),
                            content = LocalContext.current.getString(R.string.wp_appointment_arrival_onboarding_activity_explanation, userContext?.organization?.myChartBrandName),
                        )
                    },
                    buttonContent = {
                        BasicButtonView(
                            listOf(
                                ButtonDetail(
                                    text = LocalContext.current.getString(R.string.wp_appointment_arrival_begin_button),
                                    priority = ButtonPriority.PRIMARY,
                                    tone = ButtonTone.POSITIVE,
                                    onClick = {
                                        val context = userContext
                                        if (context != null) {
                                            // The userContext getter is re-evaluated on every
                                            // access, so it is copied into a local val to get a
                                            // smart-cast non-null value; this local also shadows
                                            // the composable's context.
                                            componentHost?.navigateToFragment(AppointmentArrivalPermissionsDisplayFragment.Factory.newInstance(context), NavigationType.NEW_WORKFLOW)
                                            componentHost?.closeComponent(id)
                                        } else {
                                            // With no UserContext the screen only closes, without
                                            // the LocationDialogs result that the decline path
                                            // reports.
                                            componentHost?.closeComponent(id)
                                        }
                                    },
                                    contentDescription = null,
                                ),
                                ButtonDetail(
                                    text = LocalContext.current.getString(R.string.wp_appointment_arrival_decline_button),
                                    priority = ButtonPriority.SECONDARY,
                                    tone = ButtonTone.NEUTRAL,
                                    onClick = {
                                        requestLocationAccess()
                                    },
                                    contentDescription = null,
                                ),
                            )
                        )
                    },
                    progressDots = ProgressDotDetails(currentNumber = 0, totalNumber = 2),
                    showBackButton = false,
                ),
                showLoadingView.value,
            )
        }
    }

    // Saves the device registration, then closes the flow whatever the result.
    private fun requestLocationAccess() {
        // The device is built from AppPreferences' context rather than this fragment's activity.
        PushNotificationRegistrationHelper.saveDevice(AppPreferences.getDevice(), false, object : PushNotificationRegistrationHelper.DeviceSaveCallback {
            override fun onSaveSucceeded() {
                dismissFlow()
            }

            // The CustomObjectError details are not used, so an error is handled the same way as
            // success.
            override fun onError(info: CustomObjectError) {
                dismissFlow()
            }

            override fun onSaveFailed() {
                dismissFlow()
            }
        })
    }

    /**
     * Rebuilt from the arguments on each access: API 33 (TIRAMISU) and later use the typed
     * getParcelable overload, earlier versions the deprecated untyped one, and the result is null
     * when there are no arguments or no value under the key.
     */
    private val userContext: UserContext?
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments?.getParcelable("userContext", UserContext::class.java)
        } else {
            @Suppress("DEPRECATION")
            arguments?.getParcelable("userContext")
        }

    /**
     * Runs on every start, not only the first, so LocationUtil.onOnboardingStart is called again
     * each time the fragment becomes visible after being stopped.
     */
    override fun onStart() {
        super.onStart()
        LocationUtil.onOnboardingStart()
    }
}
