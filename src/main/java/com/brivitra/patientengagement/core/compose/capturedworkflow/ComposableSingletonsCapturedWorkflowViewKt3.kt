/*
 * Supplies a header-image slot that matches headerImageContent. Unlike the fixed variants, it
 * passes the enabled flag it receives on to ClipHeaderImageView, along with the
 * wp_globe_hospitalbuilding drawable.
 */
package com.brivitra.patientengagement.core.compose.capturedworkflow

import androidx.compose.runtime.Composable
import androidx.compose.ui.UiComposable

import com.brivitra.patientengagement.core.R

@Suppress("ktlint:standard:property-naming")
internal val `ComposableSingletons$CapturedWorkflowViewKt-3`: @Composable (Boolean) -> Unit =
    { actionButtonEnabled: Boolean -> Content(actionButtonEnabled) }

@Composable
@UiComposable
private fun Content(
    actionButtonEnabled: Boolean,
) {
    ClipHeaderImageView(R.drawable.wp_globe_hospitalbuilding, actionButtonEnabled)
}
