/*
 * Gives a modifier chain a 1 dp rounded border that either stays a plain colour or carries a
 * moving gradient highlight. shimmerProgress drives the highlight with a looping 0-to-1 value that
 * is read on each frame.
 */
package com.brivitra.patientengagement.core.compose.modifiers

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * A rounded border of [radius] dp in [color]; while [isAnimating], a light highlight runs along it once
 * every [durationMillis].
 */
fun Modifier.shimmeringBorder(color: Color, radius: Float, durationMillis: Int, isAnimating: Boolean): Modifier = composed {
    val shape = RoundedCornerShape(radius.dp)
    // Without animation no infinite transition is created, so the static border costs no frames.
    if (!isAnimating) {
        return@composed border(1.dp, color, shape)
    }
    val progress = shimmerProgress(durationMillis)
    // Offsets are in pixels, and over one cycle the band's start moves from -500 to 1500. At
    // progress 0.5, start is 500, so the band runs from (500, 0) to (1000, 500) with white at its
    // middle; outside the band the border keeps the given color.
    val start = progress * 2000f - 500f
    border(
        1.dp,
        Brush.linearGradient(
            colors = listOf(color, Color.White, color),
            start = Offset(start, 0f),
            end = Offset(start + 500f, 500f)
        ),
        shape
    )
}

/**
 * Durations of 0 or less become 1 ms, and Restart jumps back to 0 so the highlight always travels
 * the same way.
 */
@Composable
private fun shimmerProgress(durationMillis: Int): Float =
    rememberInfiniteTransition(label = "shimmer").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(durationMillis.coerceAtLeast(1), easing = LinearEasing), RepeatMode.Restart),
        label = "shimmer"
    ).value
