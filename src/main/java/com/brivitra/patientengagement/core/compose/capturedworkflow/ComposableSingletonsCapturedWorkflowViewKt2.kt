/*
 * Supplies a fixed body slot that renders BasicBodyView with the literal strings "Header text" and
 * "Content text" and the default empty footer.
 */
package com.brivitra.patientengagement.core.compose.capturedworkflow

import androidx.compose.runtime.Composable
import androidx.compose.ui.UiComposable

@Suppress("ktlint:standard:property-naming")
internal val `ComposableSingletons$CapturedWorkflowViewKt-2`: @Composable () -> Unit =
    { Content() }

@Composable
@UiComposable
private fun Content() {
    BasicBodyView(headerText = "Header text", content = "Content text")
}
