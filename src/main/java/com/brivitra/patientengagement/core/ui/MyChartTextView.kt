/*
 * Text styling comes from a FontRamp. getTextStyle builds an ITextStyle whose colour, size and
 * bold-or-regular typeface all follow from the ramp, and setFontRamp applies that style to the
 * view using the light-background colour.
 */
package com.brivitra.patientengagement.core.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.session.theme.styles.ITextStyle

/**
 * A text view in one of the app's [FontRamp] styles.
 */
class MyChartTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    fun setFontRamp(fontRamp: FontRamp) {
        val style = getTextStyle(fontRamp)
        setTextColor(style.getTextColor(false))
        // The ramp's size is taken as sp, so it scales with the user's font-size setting.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getTextSize())
        typeface = style.getFont().typeface
    }

    companion object {
        @JvmStatic
        fun getTextStyle(fontRamp: FontRamp): ITextStyle = object : ITextStyle {
            // On a dark background the text is white whatever the ramp; otherwise Subtle gets a
            // lighter grey than every other ramp.
            override fun getTextColor(onDarkBackground: Boolean): Int = when {
                onDarkBackground -> Color.WHITE
                fontRamp == FontRamp.Subtle -> 0xFF5F5F5F.toInt()
                else -> 0xFF1F1F1F.toInt()
            }

            override fun getTextSize(): Float = fontRamp.textSize

            override fun getFont(): ITextStyle.Font = object : ITextStyle.Font {
                override val typeface: Typeface = if (fontRamp.isBold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            }
        }
    }
}
