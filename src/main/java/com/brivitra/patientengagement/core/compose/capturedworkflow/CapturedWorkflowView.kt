/*
 * Lays out a captured-workflow screen from a CapturedWorkflowDetails: a top row of text buttons,
 * the header content, a body that takes the leftover height, optional progress dots and the button
 * area, all in a column padded by the system bar insets. The screen holds no state of its own,
 * since every piece and callback comes from the details object. The loading overload wraps the
 * same layout in a box so a spinner can sit on top.
 */
package com.brivitra.patientengagement.core.compose.capturedworkflow

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowInsetsCompat
import com.brivitra.patientengagement.core.R

/**
 * A captured-workflow screen: optional back/cancel row, header image, body, progress dots and buttons,
 * kept clear of the system bars given in [windowInsets]. With [shouldSendAccessibilityEvents] the screen's
 * title is announced when it appears.
 */
@Composable
fun CapturedWorkflowView(
    capturedWorkflowDetails: CapturedWorkflowDetails,
    windowInsets: WindowInsetsCompat? = null,
    shouldSendAccessibilityEvents: Boolean = true
) {
    val details = capturedWorkflowDetails
    // The system back press is intercepted only when a callback is set; with null, no handler is
    // registered and back behaves as it would without this screen.
    details.onSystemBackButtonPressed?.let { BackHandler(onBack = it) }
    val view = LocalView.current
    if (shouldSendAccessibilityEvents && details.activityTitle.isNotEmpty()) {
        // Keyed on the title, the announcement runs once when the screen enters composition and
        // again only when the title changes, not on every recomposition.
        LaunchedEffect(details.activityTitle) { view.announceForAccessibility(details.activityTitle) }
    }
    // Insets arrive in pixels and are turned into dp with the current density, and null insets
    // give zero padding; a 63 px status bar at density 2.625, for example, becomes 24 dp of top
    // padding.
    val bars = windowInsets?.getInsets(WindowInsetsCompat.Type.systemBars())
    val density = LocalDensity.current
    val top = with(density) { (bars?.top ?: 0).toDp() }
    val bottom = with(density) { (bars?.bottom ?: 0).toDp() }

    Column(modifier = Modifier.fillMaxSize().padding(top = top, bottom = bottom)) {
        if (details.showBackButton || details.showCancelButton) {
            Row(modifier = Modifier.fillMaxWidth()) {
                if (details.showBackButton) {
                    // The button still shows when its callback is null, and a tap then does
                    // nothing.
                    TextButton(onClick = { details.onBackButtonPressed?.invoke() }) {
                        Text(stringResource(R.string.wp_core_captured_workflow_back))
                    }
                }
                // The weighted box pushes the cancel button to the end of the row even when there
                // is no back button.
                Box(modifier = Modifier.weight(1f))
                if (details.showCancelButton) {
                    TextButton(onClick = { details.onCancelButtonPressed?.invoke() }) {
                        Text(stringResource(R.string.wp_core_captured_workflow_cancel))
                    }
                }
            }
        }
        details.headerImageContent?.invoke(true)
        // The weight gives the body all the height left after the other parts are measured, which
        // keeps the button area at the bottom.
        Box(modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = if (details.applyBodyPadding) 24.dp else 0.dp)) {
            details.bodyContent()
        }
        details.progressDots?.let { ProgressDots(it) }
        Box(modifier = Modifier.fillMaxWidth().padding(if (details.applyButtonPadding) 24.dp else 0.dp)) {
            details.buttonContent()
        }
    }
}

/**
 * The same screen, with a spinner over it while [isLoading].
 */
@Composable
fun CapturedWorkflowView(capturedWorkflowDetails: CapturedWorkflowDetails, isLoading: Boolean) {
    Box(modifier = Modifier.fillMaxSize()) {
        // The spinner is drawn after the screen so it sits over it; this overload passes no insets
        // and keeps announcements on.
        CapturedWorkflowView(capturedWorkflowDetails)
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
        }
    }
}

@Composable
private fun ProgressDots(progress: ProgressDotDetails) {
    // The current step counts from 0, so 1 is added for the spoken text: with current 1 and total
    // 4, the string gets 2 and 4.
    val description = stringResource(R.string.wp_core_captured_workflow_progress, progress.currentNumber + 1, progress.totalNumber)
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp).semantics { contentDescription = description },
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)
    ) {
        // Dots up to and including the current step are filled, so with current 1 and total 4,
        // dots 0 and 1 are blue and dots 2 and 3 are grey. A total of 0 draws no dots but keeps
        // the row and its description.
        repeat(progress.totalNumber) { index ->
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .background(if (index <= progress.currentNumber) Color(0xFF0B6CB2) else Color(0xFFC4C4C4), CircleShape)
            )
        }
    }
}
