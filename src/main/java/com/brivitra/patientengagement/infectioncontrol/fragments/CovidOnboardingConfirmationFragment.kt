/*
 * Shows a confirmation step in a captured workflow that asks the patient to enable the COVID-19
 * feature, drawn with Compose inside a component host fragment. A PatientContext is stored in the
 * arguments by create and read back by the patientContext getter, which OverviewContent uses to
 * decide whether the testing item appears. The enable button sends the ENABLE_COVID_19_COMPLETE
 * broadcast and then dismisses the component, while decline and cancel only dismiss it. The
 * closing paragraph is built from organization custom strings, and the three values inserted into
 * it are passed as a separate list to MyChartTextSegment.createSegments.
 */
package com.brivitra.patientengagement.infectioncontrol.fragments

import android.os.Build
import android.os.Bundle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.core.component.dismissComponent
import com.brivitra.patientengagement.core.compose.ComposableHostComponentFragment
import com.brivitra.patientengagement.core.compose.MyChartCard
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.compose.MyChartTextSegment
import com.brivitra.patientengagement.core.compose.MyChartTextSegmentAttribute
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicButtonView
import com.brivitra.patientengagement.core.compose.capturedworkflow.ButtonDetail
import com.brivitra.patientengagement.core.compose.capturedworkflow.CapturedWorkflowDetails
import com.brivitra.patientengagement.core.compose.capturedworkflow.ProgressDotDetails
import com.brivitra.patientengagement.core.compose.capturedworkflow.CapturedWorkflowView
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPEOrganization
import com.brivitra.patientengagement.core.session.PatientContext
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.infectioncontrol.R
import com.brivitra.patientengagement.infectioncontrol.utilities.TestEligibility

internal class CovidOnboardingConfirmationFragment: ComposableHostComponentFragment() {
    companion object {
        /**
         * Use this factory rather than the bare constructor: patientContext is only ever read from
         * the arguments bundle, so a fragment built without it sees null. The key written here
         * must match the key read in the getter below.
         */
        fun create(patientContext: PatientContext): CovidOnboardingConfirmationFragment {
            return CovidOnboardingConfirmationFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("Onboarding_UserContext", patientContext)
                }
            }
        }
    }

    /**
     * Reads the bundle again on each access rather than caching the value. API 33 and later use
     * the class-typed overload, and older versions fall back to the deprecated untyped call. The
     * result is null when there are no arguments or no value under the key.
     */
    private val patientContext: PatientContext?
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments?.getParcelable("Onboarding_UserContext", PatientContext::class.java)
        }
        else {
            @Suppress("DEPRECATION")
            arguments?.getParcelable<PatientContext>("Onboarding_UserContext")
        }

    /**
     * The toolbar is shown with an empty title and no back button, so the workflow's own cancel
     * button and the two action buttons are how the patient leaves this step.
     */
    override fun shouldShowToolbar(): Boolean = true

    @Composable
    override fun getTitle(): String = ""

    override fun shouldApplyWindowInsets(): Boolean = false

    override fun shouldShowBackButton(): Boolean = false

    @Composable
    override fun ComposableContent(padding: Float) {
        Box(modifier = Modifier.fillMaxSize()) {
            // The progress dots mark this as step 1 of 2. In the buttons, the enable action sends
            // its broadcast only when the fragment still has a context, but it still dismisses the
            // component when the context is null. The broadcast is sent before dismissal, while
            // the context is still reachable.
            CapturedWorkflowView(CapturedWorkflowDetails(
                activityTitle = LocalContext.current.getString(R.string.wp_infection_control_prelogin_onboarding_title),
                null,
                bodyContent = {
                    Column(
                        modifier = Modifier
                            .verticalScroll(rememberScrollState())
                            .padding(top = 4.dp, bottom = 16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // OverviewContent is given the fragment itself because, as a nested class,
                        // it can read the private patientContext and call the private
                        // getInfoTextSegments.
                        MyChartCard(modifier = Modifier.fillMaxWidth()) {
                            OverviewContent(this@CovidOnboardingConfirmationFragment).renderOverview()
                        }
                    }
                },
                buttonContent = {
                    val buttons = listOf(
                        ButtonDetail(
                            text= LocalContext.current.getString(R.string.wp_infection_control_prelogin_onboarding_confirmation_enable_button),
                            onClick = {
                                context?.let { BroadcastManager.sendBroadcast(it, CovidBroadcastKeys.ENABLE_COVID_19_COMPLETE) }
                                getComponentHost()?.dismissComponent(id)
                            },
                            priority = ButtonPriority.PRIMARY,
                            tone = ButtonTone.POSITIVE,
                            contentDescription = null
                        ),
                        ButtonDetail(
                            text= LocalContext.current.getString(R.string.wp_infection_control_prelogin_onboarding_confirmation_decline_button),
                            onClick = { getComponentHost()?.dismissComponent(id) },
                            priority = ButtonPriority.SECONDARY,
                            tone = ButtonTone.NEUTRAL,
                            contentDescription = null
                        )
                    )

                    BasicButtonView(buttons)
                },
                progressDots = ProgressDotDetails(
                    currentNumber = 1,
                    totalNumber = 2
                ),
                showCancelButton = true,
                onCancelButtonPressed = ::closeWorkflow
            ), windowInsets = windowInsets.value)
        }
    }

    @Composable
    private fun getInfoTextSegments(): List<MyChartTextSegment> {
        val context = LocalContext.current
        val mobileAppStr = context.getString(R.string.wp_infection_control_prelogin_onboarding_confirmation_lost_device_mobile_unlink)
        val covidFeatureName: String? = ContextProvider.getInstance().getOrganizationContext()?.organization
            ?.getCustomString(context, IPEOrganization.OrganizationCustomString.COVID_ACTIVITY_TITLE)
            ?: if (LocalInspectionMode.current) "COVID-19" else null
        val shareFeatureNameKey: String? = ContextProvider.getInstance().getOrganizationContext()?.organization
            ?.getCustomString(this.context, IPEOrganization.OrganizationCustomString.SHARE_MY_RECORD)
            ?: if (LocalInspectionMode.current) "Share My Record" else null

        // Without both feature names the lost-device text cannot be built
        if (covidFeatureName.isNullOrEmpty() || shareFeatureNameKey.isNullOrEmpty()) {
            // Both names are needed as format arguments, so a null or empty value for either one
            // leaves the info text with no segments instead of a half-filled string.
            return emptyList()
        }

        // The lost-device string is formatted with three values in order: the mobile-unlink
        // phrase, the COVID feature title and the share feature name. For example, in preview the
        // last two are "COVID-19" and "Share My Record".
        val complianceStr: String = context.getString(
                R.string.wp_infection_control_prelogin_onboarding_confirmation_lost_device_text,
                mobileAppStr,
                covidFeatureName,
                shareFeatureNameKey
        )
        // The two template segments differ only in emphasis. The first is plain Body text and the
        // second adds BOLD. They are passed together with the list of the three inserted values.
        return MyChartTextSegment.createSegments(
                complianceStr,
                listOf(
                        mobileAppStr,
                        covidFeatureName,
                        shareFeatureNameKey
                ),
                MyChartTextSegment(text = "",
                        fontRamp = FontRamp.Body,
                        emphasisStyles = emptyList()),
                MyChartTextSegment(text = "",
                        fontRamp = FontRamp.Body,
                        emphasisStyles = listOf(MyChartTextSegmentAttribute.BOLD))
        )
    }

    /**
     * Does the same as the decline button: it dismisses this component by the fragment's id and
     * sends no broadcast.
     */
    private fun closeWorkflow() {
        getComponentHost()?.dismissComponent(this.id)
    }

    /**
     * Builds the card body: a title, an intro, two or three icon items, and then the lost-device
     * paragraph.
     */
    class OverviewContent(private val fragment: CovidOnboardingConfirmationFragment) {

        @Composable
        fun renderOverview() {
            Column(modifier = Modifier
                .padding(16.dp)) {
                MyChartText(
                    textId = R.string.wp_infection_control_prelogin_onboarding_confirmation_overview_title,
                    fontRamp = FontRamp.H3
                )
                MyChartText(
                    textId = R.string.wp_infection_control_prelogin_onboarding_confirmation_overview_intro_text,
                    fontRamp = FontRamp.Body,
                    modifier = Modifier
                        .padding(top = 8.dp)
                )
                OverviewItem(R.string.wp_infection_control_prelogin_onboarding_confirmation_overview_vaccs_item, R.drawable.syringe)
                // The testing item appears only when TestEligibility accepts the patient context,
                // which may be null if the fragment was not made through create.
                if (TestEligibility.isTestingAvailable(fragment.patientContext)) {
                    OverviewItem(R.string.wp_infection_control_prelogin_onboarding_confirmation_overview_tests_item, R.drawable.status_test_result)
                }
                OverviewItem(R.string.wp_infection_control_prelogin_onboarding_confirmation_overview_demo_item, R.drawable.person)

                // The paragraph comes last, with 20dp of top padding. It gets an empty segment
                // list when either organization name is missing.
                MyChartText(
                        segments = fragment.getInfoTextSegments(),
                        modifier = Modifier
                                .padding(top = 20.dp)
                )
            }
        }
    }
}
