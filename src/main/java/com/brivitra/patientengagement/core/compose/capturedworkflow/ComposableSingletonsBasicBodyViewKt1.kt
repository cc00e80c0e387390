package com.brivitra.patientengagement.core.compose.capturedworkflow

import androidx.compose.runtime.Composable
import androidx.compose.ui.UiComposable

/**
 * Shared instance of the empty footer lambda, reused instead of allocating one per call.
 */
@Suppress("ktlint:standard:property-naming")
internal val `ComposableSingletons$BasicBodyViewKt-1`: @Composable () -> Unit =
    { Content() }

/**
 * Renders nothing.
 */
@Composable
@UiComposable
private fun Content() {
    // Empty footer used as the default for BasicBodyView.
}
