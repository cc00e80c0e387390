/*
 * Wraps a Material outlined text field that masks what is typed, spans the full width, and calls
 * onDone from the keyboard's Done action. A validator only changes how input is filtered and which
 * keyboard is shown.
 */
package com.brivitra.patientengagement.core.compose

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation

/**
 * A text field whose value is masked, for passwords and passcodes. A passcode field takes digits only and no
 * more than four of them.
 */
@Composable
fun MyChartSecureTextField(
    @StringRes hint: Int,
    value: String,
    onValueChange: (String) -> Unit,
    maxLines: Int = 1,
    validator: Validator? = null,
    onDone: () -> Unit = {}
) {
    // Any other validator, or none at all, leaves input unfiltered and shows the plain password
    // keyboard instead of the numeric one.
    val isPasscode = validator == Validator.Passcode
    OutlinedTextField(
        value = value,
        onValueChange = { newValue ->
            if (!isPasscode || (newValue.length <= 4 && newValue.all { it.isDigit() })) {
                // A rejected edit is simply dropped, so the field keeps its old value. For
                // example, with the value "123", typing to "1234" passes, while "12345" or "12a"
                // is ignored.
                onValueChange(newValue)
            }
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(hint)) },
        maxLines = maxLines,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(
            keyboardType = if (isPasscode) KeyboardType.NumberPassword else KeyboardType.Password,
            imeAction = ImeAction.Done
        ),
        keyboardActions = KeyboardActions(onDone = { onDone() })
    )
}
