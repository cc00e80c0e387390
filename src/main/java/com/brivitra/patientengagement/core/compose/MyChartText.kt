package com.brivitra.patientengagement.core.compose

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp

/**
 * Text in one of the app's [FontRamp] styles.
 */
@Composable
fun MyChartText(
    text: String,
    modifier: Modifier = Modifier,
    fontRamp: FontRamp,
    textAlign: TextAlign? = null
) {
    Text(
        text = text,
        modifier = modifier,
        color = if (fontRamp == FontRamp.Subtle) Color(0xFF5F5F5F) else Color(0xFF1F1F1F),
        fontSize = fontRamp.textSize.sp,
        fontWeight = if (fontRamp.isBold) FontWeight.Bold else FontWeight.Normal,
        textAlign = textAlign
    )
}
