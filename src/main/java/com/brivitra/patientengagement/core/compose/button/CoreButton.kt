/*
 * Draws a full-width Material 3 button whose kind follows the priority: primary is a filled
 * Button, secondary an OutlinedButton, and tertiary a TextButton. One colour is chosen first and
 * reused: it fills a primary button, and it draws the border and label of the other kinds.
 * ButtonContent lays out the label and the optional icon in a row or a column.
 */
package com.brivitra.patientengagement.core.compose.button

import android.graphics.drawable.Drawable
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.ui.buttons.ButtonOrientation
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import com.brivitra.patientengagement.core.ui.buttons.CoreButton

/**
 * The app's button: filled (primary), outlined (secondary) or plain text (tertiary), coloured by tone.
 * A positive button takes the [theme]'s tint colour; a [ButtonTone.CUSTOM] one takes [buttonColor] and
 * [textColor]. An [icon] sits before the label (after it with [iconAtEnd]), or above it with [ButtonOrientation.VERTICAL].
 */
@Composable
fun CoreButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    buttonType: CoreButton.ButtonType = CoreButton.ButtonType.STANDARD,
    enabled: Boolean = true,
    label: String,
    buttonPriority: ButtonPriority = ButtonPriority.PRIMARY,
    buttonTone: ButtonTone = ButtonTone.POSITIVE,
    theme: IPETheme? = null,
    icon: Drawable? = null,
    orientation: ButtonOrientation = ButtonOrientation.HORIZONTAL,
    buttonColor: Color? = null,
    textColor: Color? = null,
    iconAtEnd: Boolean = false
) {
    // The context is needed to resolve the theme's branded tint colour.
    val context = LocalContext.current
    // The first matching case wins. A CUSTOM tone without buttonColor, or a POSITIVE tone without
    // a theme, falls back to the tone's own colour. For example, POSITIVE with theme null gives
    // Color(ButtonTone.POSITIVE.color).
    val color = when {
        buttonTone == ButtonTone.CUSTOM && buttonColor != null -> buttonColor
        buttonTone == ButtonTone.POSITIVE && theme != null -> Color(theme.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR))
        else -> Color(buttonTone.color)
    }
    // Built once as a lambda so that all three button kinds draw the same label and icon content.
    val content: @Composable () -> Unit = { ButtonContent(label, icon, orientation, iconAtEnd) }
    // fillMaxWidth is appended after the caller's modifier, so a button stretches across the width
    // available to it.
    val fullWidth = modifier.fillMaxWidth()
    when (buttonPriority) {
        // The label defaults to white when no textColor is given.
        ButtonPriority.PRIMARY -> Button(
            onClick = onClick,
            modifier = fullWidth,
            enabled = enabled,
            colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = textColor ?: Color.White)
        ) { content() }
        // The chosen colour draws the 1 dp border and, when no textColor is given, the label as
        // well.
        ButtonPriority.SECONDARY -> OutlinedButton(
            onClick = onClick,
            modifier = fullWidth,
            enabled = enabled,
            border = BorderStroke(1.dp, color),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = textColor ?: color)
        ) { content() }
        // There is no border or fill; the chosen colour tints the label unless textColor is set.
        ButtonPriority.TERTIARY -> TextButton(
            onClick = onClick,
            modifier = fullWidth,
            enabled = enabled,
            colors = ButtonDefaults.textButtonColors(contentColor = textColor ?: color)
        ) { content() }
    }
}

/**
 * Shows the label alone, or with a 24 dp icon either above it (vertical) or beside it with an 8 dp
 * gap (horizontal).
 */
@Composable
private fun ButtonContent(label: String, icon: Drawable?, orientation: ButtonOrientation, iconAtEnd: Boolean) {
    // Without an icon, no bitmap is made and only the label is shown.
    if (icon == null) {
        Text(label)
        return
    }
    // The drawable-to-bitmap conversion is kept across recompositions and redone only when a
    // different icon arrives.
    val bitmap = remember(icon) { icon.toBitmap().asImageBitmap() }
    // The icon has no content description, so screen readers announce only the label.
    val image: @Composable () -> Unit = { Image(bitmap, contentDescription = null, modifier = Modifier.size(24.dp)) }
    // The vertical layout always puts the icon above the label, so iconAtEnd has no effect here.
    if (orientation == ButtonOrientation.VERTICAL) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            image()
            Text(label)
        }
    } else {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // With iconAtEnd false the order is icon then label; with true it is label then icon.
            if (!iconAtEnd) image()
            Text(label)
            if (iconAtEnd) image()
        }
    }
}
