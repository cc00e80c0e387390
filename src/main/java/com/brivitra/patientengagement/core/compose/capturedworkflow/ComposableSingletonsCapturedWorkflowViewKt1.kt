/*
 * Supplies a fixed header-image slot that shows the wp_globe_hospitalbuilding drawable. Its type
 * matches headerImageContent, and it ignores the enabled flag it receives.
 */
package com.brivitra.patientengagement.core.compose.capturedworkflow

import androidx.compose.runtime.Composable
import androidx.compose.ui.UiComposable

import com.brivitra.patientengagement.core.R

@Suppress("ktlint:standard:property-naming")
internal val `ComposableSingletons$CapturedWorkflowViewKt-1`: @Composable (Boolean) -> Unit =
    { _: Boolean -> Content() }

@Composable
@UiComposable
private fun Content() {
    BasicHeaderImageView(R.drawable.wp_globe_hospitalbuilding)
}
