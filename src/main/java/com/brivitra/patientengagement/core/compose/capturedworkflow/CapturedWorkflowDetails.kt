/*
 * Holds what a captured workflow screen needs: a title, composable slots for the header image,
 * body and buttons, optional progress dots, and cancel and back callbacks. The header slot
 * receives the action button's enabled flag.
 */
package com.brivitra.patientengagement.core.compose.capturedworkflow

import androidx.compose.runtime.Composable

data class CapturedWorkflowDetails(
    val activityTitle: String,
    val headerImageContent: (@Composable (isActionButtonEnabled: Boolean) -> Unit)?,
    val bodyContent: @Composable () -> Unit,
    val buttonContent: @Composable () -> Unit,
    val progressDots: ProgressDotDetails?,
    val showCancelButton: Boolean = false,
    val onCancelButtonPressed: (() -> Unit)? = null,
    val showBackButton: Boolean = false,
    val onBackButtonPressed: (() -> Unit)? = null,
    val onSystemBackButtonPressed: (() -> Unit)? = null,
    val applyBodyPadding: Boolean = true,
    val applyButtonPadding: Boolean = true
)
