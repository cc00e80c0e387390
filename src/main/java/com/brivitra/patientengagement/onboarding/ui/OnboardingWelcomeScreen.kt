/*
 * Lays out the onboarding welcome screen: a background, the logo, a content slot and a primary
 * button stacked in a column. Spacing and height caps switch between two sets of values, depending
 * on whether the available width exceeds the height. Back presses are consumed, so leaving the
 * screen requires the button, which calls onWorkflowComplete when isEnabled allows it.
 */
package com.brivitra.patientengagement.onboarding.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.brivitra.patientengagement.core.compose.button.CoreButton
import com.brivitra.patientengagement.core.compose.util.ComposeApplicationName
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import com.brivitra.patientengagement.core.ui.buttons.CoreButton.ButtonType
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils
import com.brivitra.patientengagement.onboarding.R

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializable route object whose fixed serial name identifies this screen when encoded.
 */
@Serializable
@SerialName("com.brivitra.patientengagement.onboarding.ui.OnboardingWelcomeRoute.OnboardingWelcomeScreen")
data object OnboardingWelcomeScreen

// Adaptive spacing constants
private val screenPadding = 16.dp
/**
 * smallSpacing is the gap between items on wide screens, and screenPadding is used in its place on
 * tall ones.
 */
private val smallSpacing = 8.dp
/**
 * mediumSpacing is the horizontal padding of the column.
 */
private val mediumSpacing = 24.dp
/**
 * largeSpacing is the top gap on tall screens, and buttonSpacing is used in its place on wide
 * ones.
 */
private val largeSpacing = 32.dp
private val buttonSpacing = 8.dp
/**
 * wideWidth is the width of the content container. Modifier.width is still bounded by the parent,
 * so narrower screens get only the width available.
 */
private val wideWidth = 416.dp
/**
 * buttonWidth is the width of the button and is bounded by the parent in the same way.
 */
private val buttonWidth = 416.dp

@Composable
internal fun OnboardingWelcomeScreen(
    backgroundDisplayMode: OnboardingWelcomeViewModel.BackgroundDisplayMode,
    isEnabled: Boolean,
    onWorkflowComplete: () -> Unit,
    content: @Composable () -> Unit
) {
    // Back presses are swallowed on this screen
    BackHandler(enabled = true, onBack = {})

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Wide means landscape-like, with width greater than height, as measured from the box's
        // own constraints.
        val isWideScreen = remember(maxWidth, maxHeight) { maxWidth > maxHeight }
        val itemSpacing = remember(isWideScreen) { if (isWideScreen) smallSpacing else screenPadding }
        val topSpacing = remember(isWideScreen) { if (isWideScreen) buttonSpacing else largeSpacing }
        // The cap is a share of the box height, for example 800dp tall portrait gives 140.8dp and
        // 400dp tall landscape gives 88dp. It is keyed only on isWideScreen, so a height change
        // that keeps the same orientation keeps the earlier value.
        val headerMaxHeight = remember(isWideScreen) { maxHeight * (if (isWideScreen) 0.22f else 0.176f) }
        // The cap works the same way as the header, for example 800dp portrait gives 400dp and
        // 400dp landscape gives 180dp. It is also recomputed only when isWideScreen flips.
        val contentMaxHeight = remember(isWideScreen) { maxHeight * (if (isWideScreen) 0.45f else 0.5f) }
        // Drawn before the column, so every foreground element sits over the background.
        OnboardingWelcomeBackground(backgroundDisplayMode)

        Column(
            modifier = with(SystemBarsUtils) { Modifier.withSystemBarInsets() }
                .padding(horizontal = mediumSpacing)
                .fillMaxSize(1f),
            verticalArrangement = Arrangement.spacedBy(itemSpacing),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // An explicit top gap, added before the spacedBy gaps, pushes the logo down from the
            // insets.
            Spacer(Modifier.height(topSpacing))

            OnboardingApplicationLogo(Modifier.heightIn(0.dp, headerMaxHeight))

            // The caller's content is placed inside a container capped at contentMaxHeight.
            OnboardingWelcomeContentContainer(
                Modifier.width(wideWidth).heightIn(0.dp, contentMaxHeight),
                content
            )

            // The label includes the application name. While isEnabled is false the button stays
            // visible but does not call onWorkflowComplete.
            CoreButton(
                onClick = onWorkflowComplete,
                modifier = Modifier.width(buttonWidth).align(Alignment.CenterHorizontally),
                buttonType = ButtonType.STANDARD,
                enabled = isEnabled,
                label = stringResource(R.string.wp_onboarding_access_button, ComposeApplicationName()),
                buttonPriority = ButtonPriority.PRIMARY,
                buttonTone = ButtonTone.POSITIVE
            )
        }
    }
}
