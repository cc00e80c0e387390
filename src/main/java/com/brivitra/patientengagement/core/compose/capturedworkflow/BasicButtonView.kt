/*
 * Turns each ButtonDetail into a CoreButton, with buttons spaced 8 dp apart. It reads each
 * button's observable loading and disabled states, so a change to either redraws that button, and
 * it lays a spinner over any button that is loading.
 */
package com.brivitra.patientengagement.core.compose.capturedworkflow

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.brivitra.patientengagement.core.compose.button.CoreButton

/**
 * The buttons of a captured-workflow screen, stacked in the given order.
 */
@Composable
fun BasicButtonView(buttonDetailList: List<ButtonDetail>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        buttonDetailList.forEach { button ->
            val loading = button.isLoading?.value == true
            // The Box centres the spinner over the button while it loads.
            Box(contentAlignment = Alignment.Center) {
                // A test tag and an accessibility description are each added only when the detail
                // supplies them.
                var modifier: Modifier = Modifier
                button.testTag?.let { modifier = modifier.testTag(it) }
                button.contentDescription?.let { description -> modifier = modifier.semantics { contentDescription = description } }
                // A button is enabled unless its disabled state is true or it is loading, so a
                // null state counts as enabled. No theme is passed, so a POSITIVE button takes the
                // tone's own colour rather than a branded tint.
                CoreButton(
                    onClick = button.onClick,
                    modifier = modifier,
                    buttonType = button.type,
                    enabled = button.disabledState?.value != true && !loading,
                    label = button.text,
                    buttonPriority = button.priority,
                    buttonTone = button.tone,
                    icon = button.icon?.let { ContextCompat.getDrawable(LocalContext.current, it) },
                    iconAtEnd = button.iconAtEnd
                )
                // The spinner is drawn after the button, so it appears on top of it.
                if (loading) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp))
                }
            }
        }
    }
}
