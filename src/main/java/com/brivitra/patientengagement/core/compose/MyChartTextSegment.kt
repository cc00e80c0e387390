package com.brivitra.patientengagement.core.compose

import com.brivitra.patientengagement.core.session.theme.styles.FontRamp

/**
 * One run of text in its own style, for [MyChartText] with segments.
 */
data class MyChartTextSegment(
    val text: String,
    val fontRamp: FontRamp,
    val attributes: List<MyChartTextSegmentAttribute> = emptyList()
)

enum class MyChartTextSegmentAttribute {
    BOLD
}
