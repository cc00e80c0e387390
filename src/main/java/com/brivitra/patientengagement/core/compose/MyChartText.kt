/*
 * Renders text in a FontRamp style by turning the ramp into a colour, a size and a weight. One
 * overload takes a string, one takes a string resource, and one builds an annotated string from
 * segments so that each run keeps its own style.
 */
package com.brivitra.patientengagement.core.compose

import androidx.annotation.StringRes
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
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
    // The size comes from the ramp's textSize in sp, the weight from its isBold flag, and the
    // colour from textColor below.
    Text(
        text = text,
        modifier = modifier,
        color = textColor(fontRamp),
        fontSize = fontRamp.textSize.sp,
        fontWeight = if (fontRamp.isBold) FontWeight.Bold else FontWeight.Normal,
        textAlign = textAlign
    )
}

/**
 * The string [textId] in one of the app's [FontRamp] styles.
 */
@Composable
fun MyChartText(@StringRes textId: Int, modifier: Modifier = Modifier, fontRamp: FontRamp) =
    MyChartText(stringResource(textId), modifier, fontRamp)

/**
 * Text made of [segments], each in its own style.
 */
@Composable
fun MyChartText(
    segments: List<MyChartTextSegment>,
    modifier: Modifier = Modifier,
    textAlign: TextAlign? = null
) {
    // Each segment becomes one span, in list order, so the shown text is all the segment texts
    // joined together.
    val text = buildAnnotatedString {
        segments.forEach { segment ->
            val bold = segment.fontRamp.isBold || MyChartTextSegmentAttribute.BOLD in segment.emphasisStyles
            // The colour and underline follow the primary ramp, and only Link is underlined. The
            // size follows the secondary ramp when one is set. Bold applies if either the ramp is
            // bold or the segment lists BOLD.
            withStyle(
                SpanStyle(
                    color = textColor(segment.fontRamp),
                    fontSize = (segment.secondaryFontRamp ?: segment.fontRamp).textSize.sp,
                    fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
                    textDecoration = if (segment.fontRamp == FontRamp.Link) TextDecoration.Underline else null
                )
            ) { append(segment.text) }
        }
    }
    // No colour or size is set on the Text itself, so the spans decide them; an empty list draws
    // empty text.
    Text(text = text, modifier = modifier, textAlign = textAlign)
}

/**
 * Only Subtle and Link have their own colours; every other ramp gets the dark default.
 */
private fun textColor(fontRamp: FontRamp): Color = when (fontRamp) {
    FontRamp.Subtle -> Color(0xFF5F5F5F)
    FontRamp.Link -> Color(0xFF0B6CB2)
    else -> Color(0xFF1F1F1F)
}
