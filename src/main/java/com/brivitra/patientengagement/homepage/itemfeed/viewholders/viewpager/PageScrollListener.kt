package com.brivitra.patientengagement.homepage.itemfeed.viewholders.viewpager

import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt

/**
 * Makes a horizontal list of pages [childWidth] wide behave as a pager: a settled scroll snaps to the
 * nearest page, and [onPageChanged] hears of each new page.
 */
class PageScrollListener(
    private val recyclerView: RecyclerView,
    private val onPageChanged: (Int) -> Unit,
    private val childWidth: Int
) : RecyclerView.OnScrollListener() {
    private var page = 0

    /**
     * childWidth must be positive. For example, an offset of 1500 with childWidth 1000 gives 1.5,
     * which rounds to page 2, while 1400 gives page 1.
     */
    private fun currentPage(): Int = (recyclerView.computeHorizontalScrollOffset().toFloat() / childWidth).roundToInt()

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            // Once a scroll settles, it is pulled onto the nearest whole page.
            recyclerView.smoothScrollToPosition(currentPage())
        }
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val current = currentPage()
        // onPageChanged fires only when the rounded page changes, not for every pixel. The first
        // call is the one that leaves page 0.
        if (current != page) {
            page = current
            onPageChanged(current)
        }
    }
}
