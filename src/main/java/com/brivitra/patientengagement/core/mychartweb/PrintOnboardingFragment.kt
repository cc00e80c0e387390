/*
 * Shows a full-screen Compose screen inside the component host that introduces the print option
 * with a header image, a title, a description and one confirm button. The confirm button and the
 * system back button do the same thing: each asks the host to close this component by its id. The
 * top bar shows no title, back button or close button, so those two actions are the only ways out.
 * All text is read from string resources during composition, and the print menu option's label is
 * inserted into the description.
 */
package com.brivitra.patientengagement.core.mychartweb

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.compose.ComposableHostComponentFragment
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicBodyView
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicButtonView
import com.brivitra.patientengagement.core.compose.capturedworkflow.BasicHeaderImageView
import com.brivitra.patientengagement.core.compose.capturedworkflow.ButtonDetail
import com.brivitra.patientengagement.core.compose.capturedworkflow.CapturedWorkflowDetails
import com.brivitra.patientengagement.core.compose.capturedworkflow.CapturedWorkflowView
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone

import kotlin.collections.listOf

/**
 * Fragment for print onboarding in the captured workflow component which displays a header image,
 * a description of the print option functionality, and a confirm button.
 */
class PrintOnboardingFragment : ComposableHostComponentFragment() {
    /**
     * Takes no arguments, so every call returns a new fragment with no saved state.
     */
    companion object {
        fun newInstance() = PrintOnboardingFragment()
    }

    override val isFullScreen = true

    /**
     * The title is empty because the screen's heading text comes from the body content.
     */
    @Composable
    override fun getTitle(): String =
        ""

    /**
     * With both chrome buttons off, leaving the screen depends on the confirm button or the system
     * back handler below.
     */
    override val showBackButton = false

    override val showCloseButton = false

    @Composable
    override fun ComposableContent(
        value: Float
    ) {
        LaunchedEffect(Unit) {
        }

        Box(modifier = Modifier.fillMaxSize()) {
            // Activity title, progress dots and the cancel button are all off, so the view shows
            // only the image, the body and the single button. If no host is attached, the safe
            // calls skip closeComponent and the screen stays open. Accessibility events are not
            // sent for this view.
            CapturedWorkflowView(
                capturedWorkflowDetails = CapturedWorkflowDetails(
                    activityTitle = "",
                    headerImageContent = {
                        BasicHeaderImageView(R.drawable.wp_print_onboarding_image_android)
                    },
                    bodyContent = {
                        BasicBodyView(
                            LocalContext.current.getString(R.string.wp_print_onboarding_title),
                            LocalContext.current.getString(
                                R.string.wp_print_onboarding_description,
                                LocalContext.current.getString(R.string.wp_menu_print_option)
                            )
                        )
                    },
                    buttonContent = {
                        BasicButtonView(
                            buttonDetailList = listOf(
                                ButtonDetail(
                                    text = LocalContext.current.getString(R.string.wp_print_onboarding_confirm_text),
                                    onClick = { componentHost?.closeComponent(id) }, // Close this onboarding
                                    priority = ButtonPriority.PRIMARY,
                                    tone = ButtonTone.POSITIVE,
                                    contentDescription = null),
                            ))
                    },
                    progressDots = null,
                    showCancelButton = false,
                    onSystemBackButtonPressed = { getComponentHost()?.closeComponent(id) }
                ),
                windowInsets = windowInsets.value,
                shouldSendAccessibilityEvents = false)
        }
    }
}
