/*
 * Draws a drawable resource as a decorative, full-width header image at a fixed height.
 */
package com.brivitra.patientengagement.core.compose.capturedworkflow

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * The header image of a captured-workflow screen, shown whole.
 */
@Composable
fun BasicHeaderImageView(@DrawableRes id: Int) {
    // ContentScale.Fit keeps the whole image visible without cropping, leaving empty space at the
    // sides or top when the aspect ratios differ.
    Image(
        painter = painterResource(id),
        contentDescription = null,
        modifier = Modifier.fillMaxWidth().height(HEADER_IMAGE_HEIGHT.dp),
        contentScale = ContentScale.Fit
    )
}

/**
 * The height in dp, applied to every header image.
 */
internal const val HEADER_IMAGE_HEIGHT = 180
