/*
 * Renders BasicBodyView with the fixed texts "Header text" and "Content text". Because the header
 * is not blank, it appears as an H2 heading followed by a 4 dp gap.
 */
package com.brivitra.patientengagement.core.compose.capturedworkflow

import androidx.compose.runtime.Composable
import androidx.compose.ui.UiComposable

@Suppress("ktlint:standard:property-naming")
internal val `ComposableSingletons$CapturedWorkflowViewKt-7`: @Composable () -> Unit =
    { Content() }

@Composable
@UiComposable
private fun Content() {
    BasicBodyView(headerText = "Header text", content = "Content text")
}
