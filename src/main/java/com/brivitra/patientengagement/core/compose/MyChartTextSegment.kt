package com.brivitra.patientengagement.core.compose

import com.brivitra.patientengagement.core.session.theme.styles.FontRamp

/**
 * One run of text in its own style, for [MyChartText] with segments. With a [secondaryFontRamp] the run
 * keeps the look of [fontRamp] (e.g. a link) at the size of the secondary ramp.
 */
data class MyChartTextSegment(
    val text: String,
    val fontRamp: FontRamp,
    val emphasisStyles: List<MyChartTextSegmentAttribute> = emptyList(),
    val secondaryFontRamp: FontRamp? = null
) {
    companion object {
        /**
         * Splits [text] into segments: each occurrence of one of [highlighted] gets the style of [emphasized],
         * the rest the style of [plain].
         */
        fun createSegments(
            text: String,
            highlighted: List<String?>,
            plain: MyChartTextSegment,
            emphasized: MyChartTextSegment
        ): List<MyChartTextSegment> {
            // Null and empty targets are dropped, because an empty target matches at every
            // position and start would never advance.
            val targets = highlighted.filterNotNull().filter { it.isNotEmpty() }
            val segments = ArrayList<MyChartTextSegment>()
            // Example: "call 911 now" with ["911"] gives plain "call ", emphasized "911", plain "
            // now". Empty text gives an empty list.
            var start = 0
            while (start < text.length) {
                // The earliest match wins. On a tie, minByOrNull keeps the first target in list
                // order, so a longer target that shares a start must come earlier.
                val next = targets.mapNotNull { target -> text.indexOf(target, start).takeIf { it >= 0 }?.let { it to target } }
                    .minByOrNull { it.first }
                if (next == null) {
                    segments.add(plain.copy(text = text.substring(start)))
                    break
                }
                // No empty plain segment is added when a match starts right at start.
                if (next.first > start) {
                    segments.add(plain.copy(text = text.substring(start, next.first)))
                }
                segments.add(emphasized.copy(text = next.second))
                // Resumes after the match, so matches never overlap.
                start = next.first + next.second.length
            }
            return segments
        }
    }
}

enum class MyChartTextSegmentAttribute {
    BOLD
}
