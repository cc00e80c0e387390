package com.brivitra.patientengagement.core.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout

/**
 * Lays its children out in one row, each in an equal share of the row's width.
 */
@Composable
fun EqualWidthRow(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Layout(content = content, modifier = modifier) { measurables, constraints ->
        if (measurables.isEmpty()) return@Layout layout(0, 0) {}
        // Integer division leaves the remainder empty. For example, 100 px over 3 children gives
        // 33 px each and a 99 px row.
        val share = constraints.maxWidth / measurables.size
        val placeables = measurables.map { it.measure(constraints.copy(minWidth = share, maxWidth = share)) }
        val height = placeables.maxOf { it.height }
        layout(share * placeables.size, height) {
            placeables.forEachIndexed { index, placeable -> placeable.place(share * index, 0) }
        }
    }
}
