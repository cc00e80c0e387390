package com.brivitra.patientengagement.core.compose.capturedworkflow

import androidx.compose.animation.Crossfade
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay

/**
 * A header that shows [firstImages] until the workflow's transition starts and [secondImages] after it.
 * When [isCycling] is true the images of the shown set take turns.
 */
@Composable
fun TransitioningHeaderImageView(
    firstImages: List<Int>,
    secondImages: List<Int>,
    hasTransitionStarted: Boolean,
    isCycling: Boolean
) {
    val images = if (hasTransitionStarted) secondImages else firstImages
    // The index is not reset when the set switches. The modulo below keeps it in range.
    var index by remember { mutableIntStateOf(0) }
    if (isCycling && images.size > 1) {
        // Keyed on the list, so cycling restarts when the set switches. It stops when isCycling
        // turns false or the list has one image.
        LaunchedEffect(images) {
            while (true) {
                // Each image stays 2.5 seconds before the next.
                delay(2500)
                index = (index + 1) % images.size
            }
        }
    }
    // The shown list must not be empty: modulo by zero throws.
    Crossfade(targetState = images[index % images.size], label = "header image") { image ->
        BasicHeaderImageView(image)
    }
}
