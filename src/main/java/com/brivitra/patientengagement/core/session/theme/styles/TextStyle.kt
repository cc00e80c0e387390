/*
 * Parses a text color string in RRGGBBAA hex order into an Android color int, or null when blank
 * or unparseable.
 */
package com.brivitra.patientengagement.core.session.theme.styles

import com.brivitra.patientengagement.core.utilities.color.ColorUtils
import com.brivitra.patientengagement.core.utilities.color.HexColorFormat

private fun String.parseTextColor(): Int? {
    return ColorUtils.parseHexColor(this, HexColorFormat.RRGGBBAA)
}
