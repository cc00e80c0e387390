/*
 * Lays out buttons in a row or a column. Every child's layout params are rewritten whenever a
 * child is added or either flag changes, so any params the caller set on a button are replaced.
 */
package com.brivitra.patientengagement.core.ui.buttons

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

/**
 * A row of buttons, or a column when [forceVerticalOrientation] is set; with [equalWidth] every button
 * gets the same width.
 */
class CoreButtonSet @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    var forceVerticalOrientation: Boolean = false
        set(value) {
            field = value
            orientation = if (value) VERTICAL else HORIZONTAL
            layOutButtons()
        }

    var equalWidth: Boolean = false
        set(value) {
            field = value
            layOutButtons()
        }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        layOutButtons()
    }

    private fun layOutButtons() {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // In a column, equal width means full width. In a row, it means width 0 with weight 1,
            // so three buttons each get a third of the row.
            child.layoutParams = when {
                forceVerticalOrientation -> LayoutParams(if (equalWidth) LayoutParams.MATCH_PARENT else LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                equalWidth -> LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                else -> LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            }
        }
    }
}
