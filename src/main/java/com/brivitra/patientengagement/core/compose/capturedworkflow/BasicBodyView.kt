/*
 * Lays out a vertically scrollable, centered column for a captured workflow's body: an optional
 * heading, the main text in the body font, then whatever footer the caller passes in. Only the
 * scroll position is remembered.
 */
package com.brivitra.patientengagement.core.compose.capturedworkflow

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp

@Composable
internal fun BasicBodyView(
    headerText: String?,
    content: String,
    footer: @Composable () -> Unit = {}
) {
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A null, empty or whitespace-only header such as "  " drops both the heading and its
        // spacer. Passing the check also smart-casts headerText to String.
        if (!headerText.isNullOrBlank()) {
            // Marked as a heading and made focusable so accessibility services can land on it.
            MyChartText(
                text = headerText,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .semantics { heading() }
                    .focusable(),
                fontRamp = FontRamp.H2
            )
            Spacer(modifier = Modifier.height(4.dp))
        }

        MyChartText(
            text = content,
            fontRamp = FontRamp.Body
        )

        // The footer is drawn last, below the content. The default is an empty lambda.
        footer()
    }
}
