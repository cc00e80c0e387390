/*
 * Draws the full-screen onboarding welcome background in the mode the caller picks. In animated
 * mode, a counter advanced every frame scrolls a bundled image sideways without end. The image is
 * drawn as two slices, so the part leaving on the left comes back on the right, and a button at
 * the top starts or stops it. In static mode, a bitmap from the application component, or the
 * bundled image, is stretched over the box.
 */
package com.brivitra.patientengagement.onboarding.ui

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.brivitra.patientengagement.core.component.util.getApplicationComponentAPI
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils
import com.brivitra.patientengagement.onboarding.R

import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.android.awaitFrame
import kotlinx.coroutines.withContext

@Composable
internal fun OnboardingWelcomeBackground(backgroundDisplayMode: OnboardingWelcomeViewModel.BackgroundDisplayMode) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize().clipToBounds()) {
        when (backgroundDisplayMode) {
            OnboardingWelcomeViewModel.BackgroundDisplayMode.Animated -> {
                val context = LocalContext.current
                // Animation starts enabled only when accessibility features are off
                var animationEnabled by rememberSaveable { mutableStateOf(!AccessibilityUtil.isAccessibilityEnabled(context)) }
                // Accumulated scroll distance. Because it is saveable, the position survives
                // configuration changes and stays put while paused.
                var progress by rememberSaveable { mutableDoubleStateOf(0.0) }
                // This is keyed on animationEnabled, so toggling cancels the running loop. When
                // the new value is false, the relaunched effect does nothing and progress freezes.
                LaunchedEffect(animationEnabled) {
                    if (animationEnabled) {
                        withContext(Dispatchers.Main) {
                            // The loop runs until cancelled, suspending once per frame, so the
                            // speed is 0.3 per frame and scales with the display refresh rate.
                            while (true) {
                                awaitFrame()

                                progress += 0.3
                            }
                        }
                    }
                }

                val image = ImageBitmap.imageResource(id = R.drawable.onboarding_welcome_background)
                SystemBarsUtils.SetStatusBarColor(image)

                val imageSize = IntSize(image.width, image.height)

                Canvas(modifier = Modifier.fillMaxSize().clipToBounds()) {
                    // Turns progress into a source-pixel offset that wraps at the image width. For
                    // example, progress 150 at density 2 gives 300.
                    val intProgress = (progress * density).toInt() % imageSize.width
                    // extra pixels drawn above and below the image
                    val bleed = (density * 2).toInt()

                    // Fits the height first, and switches to fitting the width only if the image
                    // would be narrower than the canvas, so both dimensions are covered. For
                    // example, a 1000x500 image on a 1080x2000 canvas gives a factor of 4, and
                    // 4000 is not below 1080.
                    var scaleFactor = size.height.toDouble() / imageSize.height
                    val scaledToWidth: Boolean
                    if (imageSize.width * scaleFactor < size.width) {
                        scaleFactor = size.width.toDouble() / imageSize.width
                        scaledToWidth = true
                    } else {
                        scaledToWidth = false
                    }

                    // The source is split at intProgress. Pixels from intProgress to the right
                    // edge are drawn first at x 0, and pixels from 0 to intProgress follow. With
                    // the numbers above, 700 pixels become 2800 wide and 300 become 1200 wide at x
                    // 2799.
                    val shiftedSrcOffset = IntOffset(intProgress, 0)
                    val shiftedImageSize = IntSize(imageSize.width - intProgress, imageSize.height)
                    val wrappedImageSize = IntSize(intProgress, imageSize.height)
                    val scaledHeight = ceil(imageSize.height * scaleFactor).toInt()

                    // When scaled to width, the image is taller than the canvas, so it is raised
                    // by the excess to line its bottom up with the canvas bottom. In both cases it
                    // is also lifted by bleed.
                    val shiftedOrigin = IntOffset(
                        0,
                        -(if (scaledToWidth) ceil(scaledHeight.toDouble() - size.height).toInt() else 0) - bleed
                    )
                    val shiftedScaledImageSize = IntSize(
                        ceil(shiftedImageSize.width * scaleFactor).toInt(),
                        scaledHeight + bleed * 2
                    )
                    // Starts one pixel before the first slice ends, so the slices overlap and
                    // rounding leaves no gap.
                    val wrappedOrigin = IntOffset(shiftedScaledImageSize.width - 1, shiftedOrigin.y)
                    val wrappedScaledImageSize = IntSize(
                        ceil(wrappedImageSize.width * scaleFactor).toInt(),
                        shiftedScaledImageSize.height
                    )

                    drawImage(
                        image = image,
                        srcOffset = shiftedSrcOffset,
                        srcSize = shiftedImageSize,
                        dstOffset = shiftedOrigin,
                        dstSize = shiftedScaledImageSize
                    )

                    // At intProgress 0 the wrapped slice has zero width.
                    if (intProgress >= 0) {
                        // draw the left part of scrolling image
                        drawImage(
                            image = image,
                            srcOffset = IntOffset.Zero,
                            srcSize = wrappedImageSize,
                            dstOffset = wrappedOrigin,
                            dstSize = wrappedScaledImageSize
                        )
                    }
                }

                // The button shows pause while animating and play while stopped. A click flips
                // animationEnabled, which relaunches the effect above.
                OnboardingWelcomeBackgroundAnimationToggleButton(
                    isVisible = animationEnabled,
                    onToggleClicked = { animationEnabled = !animationEnabled },
                    modifier = with(SystemBarsUtils) {
                        Modifier
                            .align(Alignment.TopCenter)
                            .statusBarsPadding()
                    }.padding(all = 8.dp)
                )
            }

            OnboardingWelcomeViewModel.BackgroundDisplayMode.Static -> {
                // Without a binding bitmap the bundled background is shown.
                val img: Bitmap? = (getApplicationComponentAPI()?.getOnboardingBackgroundDrawable() as? BitmapDrawable)?.bitmap

                // Uses the bundled resource when there is no component or its drawable is not a
                // BitmapDrawable.
                val image: ImageBitmap = img?.asImageBitmap() ?: ImageBitmap.imageResource(id = R.drawable.onboarding_welcome_background)
                if (SystemBarsUtils.systemBarsNeedStyle()) {
                    SystemBarsUtils.SetStatusBarColor(image)
                }

                // FillBounds stretches the bitmap to the box and ignores its aspect ratio, whereas
                // the animated mode keeps it.
                Image(
                    bitmap = image,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds
                )
            }
        }
    }
}

@Composable
private fun OnboardingWelcomeBackgroundAnimationToggleButton(
    isVisible: Boolean,
    onToggleClicked: () -> Unit,
    modifier: Modifier = Modifier
) {
    // isVisible carries the animation state, so true shows the pause icon and label.
    val buttonIcon: Int = remember(isVisible) {
        if (isVisible) R.drawable.pause_in_circle else R.drawable.play_in_circle
    }

    val stringRes: Int = remember(isVisible) {
        if (isVisible) R.string.wp_onboarding_pause_button else R.string.wp_onboarding_play_button
    }

    Image(
        painter = painterResource(id = buttonIcon),
        contentDescription = stringResource(id = stringRes),
        modifier = modifier
            .size(48.dp)
            .clickable(onClick = onToggleClicked)
    )
}
