package com.brivitra.patientengagement.authentication.login.views

import androidx.appcompat.content.res.AppCompatResources
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.core.compose.button.CoreButton
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.ui.EqualWidthRow
import com.brivitra.patientengagement.core.ui.buttons.ButtonOrientation
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import com.brivitra.patientengagement.core.ui.buttons.CoreButton

/**
 * Container with buttons that can be chosen by the user, such as needing help signing in/signing up.
 *
 * @param hasSupportOptions The boolean whether there exist any support options. If not, hide relevant UI elements.
 * @param canLaunchSignUp True if sign up is enabled and false otherwise. Display the sign up button only if sign up is enabled.
 * @param onSignUpSelected The callback that gets called when user chooses the sign up button.
 * @param onNeedHelpSelected The callback that gets called when user chooses the need help button.
 * @param enabled When the [ActionButtonsContainer] is enabled, the buttons allow user interactions. When disabled, selecting a button does nothing.
 * @param theme The theme for the buttons.
 * @param modifier The modifier for this container.
 */
@Composable
fun ActionButtonsContainer(
    hasSupportOptions: Boolean,
    canLaunchSignUp: Boolean,
    onSignUpSelected: Function0<Unit>,
    onNeedHelpSelected: Function0<Unit>,
    enabled: Boolean,
    theme: IPETheme? = null,
    modifier: Modifier
) {
    // EqualWidthRow gives each shown button the same width, so with both flags true the row splits
    // evenly, and with one flag false the remaining button alone fills the width.
    EqualWidthRow(
        modifier.fillMaxWidth().padding(horizontal = 8.dp)
    ) {
        // The button stays in composition when disabled and only its click is ignored, so the
        // layout does not shift when enabled toggles.
        if (hasSupportOptions) {
            // Keyed on both enabled and the callback, so the remembered lambda is rebuilt when
            // either changes; without enabled as a key, a click after disabling would still use
            // the stale value and fire the callback.
            val onClick = remember(enabled, onNeedHelpSelected) {
                { if (enabled) onNeedHelpSelected() }
            }
            CoreButton(
                onClick,
                Modifier,
                CoreButton.ButtonType.STANDARD,
                label = LocalContext.current.getString(R.string.wp_login_need_help_button),
                buttonPriority = ButtonPriority.TERTIARY,
                buttonTone = ButtonTone.NEUTRAL,
                theme = theme,
                orientation = ButtonOrientation.VERTICAL,
                icon = AppCompatResources.getDrawable(LocalContext.current, R.drawable.wp_circle_with_question_mark)
            )
        }
        // When both flags are false, the row is still laid out, empty, at full width.
        if (canLaunchSignUp) {
            // The same keying applies here: a new onSignUpSelected or a change to enabled replaces
            // the cached lambda, so the click never calls an outdated callback.
            val onClick = remember(enabled, onSignUpSelected) {
                { if (enabled) onSignUpSelected() }
            }
            // Only this button gets the extra 4dp of horizontal padding, on top of the row's 8dp.
            CoreButton(
                onClick,
                Modifier.padding(horizontal = 4.dp),
                CoreButton.ButtonType.STANDARD,
                label = LocalContext.current.getString(R.string.wp_login_sign_up),
                buttonPriority = ButtonPriority.TERTIARY,
                buttonTone = ButtonTone.NEUTRAL,
                theme = theme,
                orientation = ButtonOrientation.VERTICAL,
                icon = AppCompatResources.getDrawable(LocalContext.current, R.drawable.wp_person_with_plus)
            )
        }
    }
}

/**
 * Preview method for action buttons container.
 */
@Composable
fun PreviewActionButtonsContainer() {
    // theme is left null, so the buttons fall back to whatever default CoreButton
    // uses.
    ActionButtonsContainer(
        hasSupportOptions = true,
        canLaunchSignUp = true,
        onSignUpSelected = { },
        onNeedHelpSelected = { },
        enabled = true,
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
    )
}
