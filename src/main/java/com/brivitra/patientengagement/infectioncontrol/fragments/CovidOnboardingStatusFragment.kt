/*
 * Shows the first step of an infection-control onboarding flow in a Compose host fragment. The
 * screen has a header, a description that depends on test availability, and next and back buttons.
 * The factory asks the component API whether the patient context may use the component, and only
 * if allowed stores that context in the fragment arguments. Every later read of the context goes
 * back to those arguments. Next builds the confirmation fragment from that context, opens it as a
 * new workflow and then closes this component; back, cancel or a missing context only close it.
 */
package com.brivitra.patientengagement.infectioncontrol.fragments

import android.os.Bundle
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.brivitra.patientengagement.core.compat.getParcelableCompat
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.ComponentAccessResult
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI
import com.brivitra.patientengagement.core.component.NavigationType
import com.brivitra.patientengagement.core.compose.ComposableHostComponentFragment
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicBodyView
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicButtonView
import com.brivitra.patientengagement.core.compose.capturedworkflow.ButtonDetail
import com.brivitra.patientengagement.core.compose.capturedworkflow.CapturedWorkflowDetails
import com.brivitra.patientengagement.core.compose.capturedworkflow.CapturedWorkflowView
import com.brivitra.patientengagement.core.compose.capturedworkflow.ProgressDotDetails
import com.brivitra.patientengagement.core.session.PatientContext
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import com.brivitra.patientengagement.infectioncontrol.R
import com.brivitra.patientengagement.infectioncontrol.utilities.TestEligibility

class CovidOnboardingStatusFragment : ComposableHostComponentFragment() {

    companion object {
        /**
         * Bundle key that newInstance writes the patient context under and getPatientContext reads
         * it from, so both must keep using this one constant.
         */
        private const val ARGUMENT_ONBOARDING_USER_CONTEXT = "Onboarding_UserContext"

        @JvmStatic
        fun newInstance(patientContext: PatientContext): CovidOnboardingStatusFragment? {
            // The elvis return gives null when no infection-control API is registered, so callers
            // must be ready for a null fragment.
            val api: IInfectionControlComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(
                    ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI::class.java
                )
                ?: return null
            // Any access result other than ACCESS_ALLOWED also yields null rather than a fragment.
            return if (api.getAccessResult(patientContext) == ComponentAccessResult.ACCESS_ALLOWED) {
                CovidOnboardingStatusFragment().apply {
                    arguments = Bundle().apply {
                        putParcelable(ARGUMENT_ONBOARDING_USER_CONTEXT, patientContext)
                    }
                }
            } else {
                null
            }
        }
    }

    private fun getOnboardingDescription(): String {
        // Chooses the description by whether TestEligibility reports testing available for the
        // stored context; the other string is the version without test results.
        return if (TestEligibility.isTestingAvailable(getPatientContext())) {
            resources.getString(R.string.wp_infection_control_prelogin_onboarding_description)
        } else {
            resources.getString(R.string.wp_infection_control_prelogin_onboarding_description_no_test_results)
        }
    }

    /**
     * The context is read from the arguments on each call, and is null when the fragment has no
     * arguments, such as one built with the constructor instead of newInstance.
     */
    private fun getPatientContext(): PatientContext? = arguments?.getParcelableCompat(
        ARGUMENT_ONBOARDING_USER_CONTEXT,
        PatientContext::class.java
    )

    /**
     * The title area stays enabled even though getTitle returns an empty string; the visible
     * heading is the activityTitle passed to CapturedWorkflowView.
     */
    override fun shouldShowTitle(): Boolean {
        return true
    }

    @Composable
    override fun getTitle(): String {
        return ""
    }

    /**
     * The host close button is hidden because the workflow view below shows its own cancel button,
     * which closes the component.
     */
    override val showCloseButton: Boolean = false

    @Composable
    override fun ComposableContent(backgroundScrollDistance: Float) {
        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            // The progress dots mark the first of two steps (currentNumber 0 of totalNumber 2),
            // and windowInsets.value is passed through to the workflow view for its layout.
            CapturedWorkflowView(
                capturedWorkflowDetails = CapturedWorkflowDetails(
                    activityTitle = LocalContext.current.getString(R.string.wp_infection_control_prelogin_onboarding_title),
                    headerImageContent = {},
                    bodyContent = {
                        BasicBodyView(
                            headerText = LocalContext.current.getString(R.string.wp_infection_control_prelogin_onboarding_header),
                            content = getOnboardingDescription()
                        )
                    },
                    buttonContent = {
                        BasicButtonView(
                            listOf(
                                ButtonDetail(
                                    text = LocalContext.current.getString(R.string.wp_core_onboarding_next),
                                    onClick = {
                                        val patientContext = getPatientContext()
                                        if (patientContext != null) {
                                            // The confirmation step gets the same patient context
                                            // that this fragment was created with.
                                            val confirmationFragment = CovidOnboardingConfirmationFragment.create(patientContext)
                                            // Navigation to the confirmation fragment is requested
                                            // before this component closes itself.
                                            componentHost?.navigateToFragment(confirmationFragment, NavigationType.NEW_WORKFLOW)
                                            // Closing by this fragment's id removes the status
                                            // step, so leaving the confirmation screen does not
                                            // return here.
                                            componentHost?.closeComponent(id)
                                        } else {
                                            // Without a stored context there is nothing to pass
                                            // on, so next behaves like back and only ends the
                                            // flow.
                                            componentHost?.closeComponent(id)
                                        }
                                    },
                                    priority = ButtonPriority.PRIMARY,
                                    tone = ButtonTone.POSITIVE,
                                    testTag = null,
                                ),
                                ButtonDetail(
                                    text = LocalContext.current.getString(R.string.wp_core_onboarding_back),
                                    onClick = { componentHost?.closeComponent(id) },
                                    priority = ButtonPriority.SECONDARY,
                                    tone = ButtonTone.NEUTRAL,
                                    testTag = null
                                )
                            )
                        )
                    },
                    progressDots = ProgressDotDetails(
                        currentNumber = 0,
                        totalNumber = 2
                    ),
                    showCancelButton = true,
                    onCancelButtonPressed = { componentHost?.closeComponent(id) }
                ),
                windowInsets.value
            )
        }
    }
}
