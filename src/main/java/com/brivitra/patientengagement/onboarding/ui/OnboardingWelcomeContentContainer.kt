/*
 * Wraps onboarding welcome content in a scrollable column on a translucent white card with rounded
 * corners, spacing children 16dp apart.
 */
package com.brivitra.patientengagement.onboarding.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun OnboardingWelcomeContentContainer(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    val scrollState = rememberScrollState()

    // The background comes before padding so it covers the padded area, and scrolling comes after
    // padding so content scrolls inside the fixed 16dp inset.
    Column(
        modifier = modifier.background(
            color = Color.White.copy(alpha = 0.75f),
            shape = RoundedCornerShape(CornerSize(8.dp))
        ).padding(16.dp).verticalScroll(scrollState),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) { content() }
}
