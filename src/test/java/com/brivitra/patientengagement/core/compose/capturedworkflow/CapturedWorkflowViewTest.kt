package com.brivitra.patientengagement.core.compose.capturedworkflow

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.compose.createHostedComposeRule
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The shared captured-workflow screen: header, body, progress dots, buttons, back and cancel. */
@RunWith(AndroidJUnit4::class)
class CapturedWorkflowViewTest {
    @get:Rule
    val compose = createHostedComposeRule()

    @Test
    fun showsEveryPartAndWiresTheActions() {
        val pressed = mutableListOf<String>()
        val agreed = mutableStateOf(false)
        compose.setContent {
            CapturedWorkflowView(
                CapturedWorkflowDetails(
                    activityTitle = "Set up",
                    headerImageContent = { enabled -> ClipHeaderImageView(R.drawable.beaker, enabled) },
                    bodyContent = { BasicBodyView("Heading", "Body text") },
                    buttonContent = {
                        BasicButtonView(
                            listOf(
                                ButtonDetail("Continue", { pressed += "continue" }, disabledState = agreed),
                                ButtonDetail("Not now", { pressed += "not now" }, priority = ButtonPriority.SECONDARY, tone = ButtonTone.NEUTRAL)
                            )
                        )
                    },
                    progressDots = ProgressDotDetails(1, 3),
                    showCancelButton = true,
                    onCancelButtonPressed = { pressed += "cancel" },
                    showBackButton = true,
                    onBackButtonPressed = { pressed += "back" }
                )
            )
        }

        compose.onNodeWithText("Heading").assertIsDisplayed()
        compose.onNodeWithText("Body text").assertIsDisplayed()
        compose.onNodeWithContentDescription("Step 2 of 3").assertIsDisplayed()
        compose.onNodeWithText("Continue").assertIsEnabled().performClick()
        compose.onNodeWithText("Not now").performClick()
        compose.onNodeWithText("Back").performClick()
        compose.onNodeWithText("Cancel").performClick()
        assertEquals(listOf("continue", "not now", "back", "cancel"), pressed)

        agreed.value = true
        compose.onNodeWithText("Continue").assertIsNotEnabled()
    }
}
