package com.brivitra.patientengagement.core.compose.button

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import com.brivitra.patientengagement.core.ui.buttons.CoreButton

/**
 * The app's button: filled (primary), outlined (secondary) or plain text (tertiary), coloured by tone.
 */
@Composable
fun CoreButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    buttonType: CoreButton.ButtonType = CoreButton.ButtonType.STANDARD,
    enabled: Boolean = true,
    label: String,
    buttonPriority: ButtonPriority = ButtonPriority.PRIMARY,
    buttonTone: ButtonTone = ButtonTone.POSITIVE
) {
    val color = Color(buttonTone.color)
    val fullWidth = modifier.fillMaxWidth()
    when (buttonPriority) {
        ButtonPriority.PRIMARY -> Button(
            onClick = onClick,
            modifier = fullWidth,
            enabled = enabled,
            colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = Color.White)
        ) { Text(label) }
        ButtonPriority.SECONDARY -> OutlinedButton(
            onClick = onClick,
            modifier = fullWidth,
            enabled = enabled,
            border = BorderStroke(ButtonDefaults.outlinedButtonBorder(enabled).width, color),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = color)
        ) { Text(label) }
        ButtonPriority.TERTIARY -> TextButton(
            onClick = onClick,
            modifier = fullWidth,
            enabled = enabled,
            colors = ButtonDefaults.textButtonColors(contentColor = color)
        ) { Text(label) }
    }
}
