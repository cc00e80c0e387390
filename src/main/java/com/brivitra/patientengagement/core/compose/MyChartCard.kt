/*
 * Draws a Material 3 card with 8 dp rounded corners, a white fill and a 1 dp grey border, and pads
 * its content by 16 dp on every side.
 */
package com.brivitra.patientengagement.core.compose

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * A white card with a light border around [content].
 */
@Composable
fun MyChartCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The caller's modifier is applied to the card itself, so its size and outer spacing act
    // outside the border.
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, Color(0xFFDBDBDB))
    ) {
        // This inner padding is fixed and is not taken from the caller's modifier.
        androidx.compose.foundation.layout.Box(modifier = Modifier.padding(16.dp)) { content() }
    }
}
