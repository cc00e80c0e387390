/*
 * Renders the secondary sign-in options as one column: an optional passkey widget, then biometric
 * and passcode buttons, then one button for each supplied login method. One shared FocusRequester
 * is attached to at most one of these, picked by the priority passkey, biometrics, passcode, first
 * login method, so accessibility focus goes to the topmost option shown. Focus is requested only
 * when the transition mode is Secondary, and the soft keyboard is hidden when the column first
 * enters composition. Every click goes to a lambda from the caller. The preview composes it with
 * all three flags set and an empty method list.
 */
package com.brivitra.patientengagement.authentication.login.views

import android.content.Context

import androidx.appcompat.content.res.AppCompatResources
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.models.LoginMode
import com.brivitra.patientengagement.authentication.login.models.OrganizationCardViewModel
import com.brivitra.patientengagement.core.compose.button.CoreButton
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.PEThemeProvider
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import com.brivitra.patientengagement.core.ui.buttons.CoreButton

/**
 * Draws the options from the flags and the method list. isEnabled applies to every button, but the
 * passkey widget gets isPasskeyEnabled and isLoading instead.
 */
@Composable
internal fun SecondaryLoginContainer(
    hasBiometrics: Boolean,
    hasPasscode: Boolean,
    hasPasskey: Boolean,
    onBiometricLoginSelected: () -> Unit,
    onEditSelected: (Context) -> Unit,
    onPasscodeLoginSelected: () -> Unit,
    onPasskeyLoginSelected: () -> Unit,
    username: String,
    loginMethods: List<OrganizationCardViewModel.LoginMethodModel>,
    transitionModeForAXFocus: LoginMode?,
    isLoading: Boolean,
    isEnabled: Boolean,
    isPasskeyEnabled: Boolean,
    theme: IPETheme?,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val focusRequester = remember { FocusRequester() }
    // Each flag is true only when every higher-priority option is absent, so at most one button
    // gets the requester. The passkey widget takes it whenever hasPasskey is true. For example,
    // hasPasskey=false, hasBiometrics=false and hasPasscode=true leave only
    // shouldFocusPasscodeOption true.
    val shouldFocusLoginOptions = !hasPasskey && hasBiometrics
    val shouldFocusPasscodeOption = !hasPasskey && !hasBiometrics && hasPasscode
    val shouldFocusLoginMethodOption = !hasPasskey && !hasBiometrics && !hasPasscode && loginMethods.isNotEmpty()
    val keyboardController = LocalSoftwareKeyboardController.current
    // Keyed on Unit, so it runs once when the composable enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        // Ensure keyboard is closed on render
        keyboardController?.hide()
    }
    // Restarts each time transitionModeForAXFocus changes. Null or any mode other than Secondary
    // leaves focus alone.
    LaunchedEffect(transitionModeForAXFocus) {
        if (transitionModeForAXFocus != LoginMode.Secondary) {
            return@LaunchedEffect
        }
        // This condition holds exactly when one of the branches below attaches the requester. So
        // requestFocus is never called on a FocusRequester with no focusRequester modifier.
        if (hasPasskey || hasBiometrics || hasPasscode || loginMethods.isNotEmpty()) {
            focusRequester.requestFocus()
        }
    }
    Column(
        modifier = modifier
    ) {
        if (hasPasskey) {
            PasskeyWidget(
                onEditSelected,
                onPasskeyLoginSelected,
                username,
                isLoading,
                isPasskeyEnabled,
                Modifier.focusRequester(focusRequester),
            )
            Spacer(modifier = Modifier.height(12.dp))
        }
        if (hasBiometrics) {
            // getDrawable can return null. The safe calls that follow then let the button get a
            // null icon.
            val biometricsIcon = AppCompatResources.getDrawable(
                context, R.drawable.wp_icon_biometric
            )
            // Mutating first gives this drawable its own state, so setTint does not change other
            // drawables loaded from the same resource. The icon is loaded and tinted again on
            // every recomposition.
            biometricsIcon?.mutate()
            biometricsIcon?.setTint(context.getColor(R.color.wp_White))
            CoreButton(
                onClick = onBiometricLoginSelected,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp, vertical = 4.dp)
                    .then(if (shouldFocusLoginOptions) Modifier.focusRequester(focusRequester) else Modifier),
                buttonType = CoreButton.ButtonType.STANDARD,
                label = stringResource(R.string.wp_login_login_with_biometrics),
                buttonPriority = ButtonPriority.PRIMARY,
                buttonTone = ButtonTone.POSITIVE,
                theme = theme,
                icon = biometricsIcon,
                enabled = isEnabled,
            )
        }
        // Same pattern as the biometric button. It takes focus only when there is neither a
        // passkey nor biometrics.
        if (hasPasscode) {
            val passcodeIcon = AppCompatResources.getDrawable(
                context, R.drawable.wp_icon_keypad
            )
            passcodeIcon?.mutate()
            passcodeIcon?.setTint(context.getColor(R.color.wp_White))
            CoreButton(
                onClick = onPasscodeLoginSelected,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp, vertical = 4.dp)
                    .then(if (shouldFocusPasscodeOption) Modifier.focusRequester(focusRequester) else Modifier),
                buttonType = CoreButton.ButtonType.STANDARD,
                label = stringResource(R.string.wp_login_login_with_passcode),
                buttonPriority = ButtonPriority.PRIMARY,
                buttonTone = ButtonTone.POSITIVE,
                enabled = isEnabled,
                theme = theme,
                icon = passcodeIcon,
            )
        }
        // Buttons follow list order, and the tone comes from each model instead of a fixed
        // POSITIVE. Only index 0 can hold the requester, and only when no passkey, biometric or
        // passcode option is shown. An empty list adds nothing.
        loginMethods.forEachIndexed { index, model ->
            CoreButton(
                onClick = { model.onSelected(context) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp, vertical = 4.dp)
                    .then(
                        if (shouldFocusLoginMethodOption && index == 0)
                            Modifier.focusRequester(focusRequester) else Modifier
                    ),
                buttonType = CoreButton.ButtonType.STANDARD,
                theme = theme,
                label = model.name,
                icon = model.imageSource,
                buttonPriority = ButtonPriority.PRIMARY,
                buttonTone = model.tone,
                enabled = isEnabled,
            )
        }
    }
}

@Preview(showBackground = true, backgroundColor = 0x0000FF)
@Composable
fun PreviewSecondaryLoginContainer() {
    val username = "preview.user@sample.example"
    val loginMethods = emptyList<OrganizationCardViewModel.LoginMethodModel>()
    // With all three flags true, only the passkey widget holds the requester. Because
    // transitionModeForAXFocus is null, no focus is requested.
    SecondaryLoginContainer(
        hasBiometrics = true,
        hasPasscode = true,
        hasPasskey = true,
        username = username,
        onBiometricLoginSelected = { },
        onEditSelected = { _ -> },
        onPasscodeLoginSelected = { },
        onPasskeyLoginSelected = { },
        isPasskeyEnabled = true,
        loginMethods = loginMethods,
        transitionModeForAXFocus = null,
        isLoading = false,
        isEnabled = true,
        theme = PEThemeProvider.getCurrentTheme(),
    )
}
