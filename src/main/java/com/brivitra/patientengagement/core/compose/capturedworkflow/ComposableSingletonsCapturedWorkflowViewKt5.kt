/*
 * Supplies a header-image slot that matches headerImageContent. It shows the beaker drawable
 * through BasicHeaderImageView and discards the Boolean it is given.
 */
package com.brivitra.patientengagement.core.compose.capturedworkflow

import androidx.compose.runtime.Composable
import androidx.compose.ui.UiComposable

import com.brivitra.patientengagement.core.R

@Suppress("ktlint:standard:property-naming")
internal val `ComposableSingletons$CapturedWorkflowViewKt-5`: @Composable (Boolean) -> Unit =
    { _: Boolean -> Content() }

@Composable
@UiComposable
private fun Content() {
    BasicHeaderImageView(R.drawable.beaker)
}
