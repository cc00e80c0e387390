/*
 * Draws a fixed-height header image that fills the width, cropping whatever does not fit, and
 * fades it to half opacity when the screen's action button is disabled.
 */
package com.brivitra.patientengagement.core.compose.capturedworkflow

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * The header image cropped to the header's height from its bottom edge; dimmed while the screen's action
 * button is disabled.
 */
@Composable
fun ClipHeaderImageView(@DrawableRes id: Int, isActionButtonEnabled: Boolean) {
    // Crop scales the image to cover both the width and the height. Bottom-center alignment keeps
    // its bottom edge, so any overflow is cut from the top, and clipToBounds stops it from drawing
    // outside.
    Image(
        painter = painterResource(id),
        contentDescription = null,
        modifier = Modifier
            .fillMaxWidth()
            .height(HEADER_IMAGE_HEIGHT.dp)
            .clipToBounds()
            .alpha(if (isActionButtonEnabled) 1f else 0.5f),
        alignment = Alignment.BottomCenter,
        contentScale = ContentScale.Crop
    )
}
