/*
 * Abstract base for feed cells that lay out an item's pages as equal-sized cards in a horizontal
 * RecyclerView, with a row of indicator dots. bindViews must fill the lateinit views before
 * bindFeedItem runs. bindFeedItem sets the title and the tinted icon, and installs a layout
 * listener. It builds the pager right away when the width is already known, otherwise the listener
 * builds it once the width changes. It then rebuilds the dots and frames the container in the
 * person's color. layoutItem binds and measures every page with a throwaway holder to find the
 * tallest one, then gives the adapter that fixed size. Subclasses supply the pages, the card
 * layout and the binding, and shared fields track the last laid-out width and item and the current
 * page.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders.viewpager

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brivitra.patientengagement.core.images.IImageDataSource
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView
import com.brivitra.patientengagement.core.ui.MyChartTextView
import com.brivitra.patientengagement.core.utilities.UiUtil
import com.brivitra.patientengagement.core.utilities.color.ColorUtil
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.itemfeed.viewholders.BaseFeedCell
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem

/**
 * Base class for feed cells that show their items in a horizontally scrolling pager.
 */
abstract class ViewPagerFeedCell : BaseFeedCell {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private lateinit var titleImage: ImageLoaderImageView
    private lateinit var titleView: MyChartTextView
    private lateinit var pagerRecyclerView: RecyclerView
    private lateinit var pageIndicator: LinearLayout
    private lateinit var containerLayout: LinearLayout
    /**
     * Kept so the next bind can remove it, which keeps listeners from stacking on a reused cell.
     */
    private var layoutListener: View.OnLayoutChangeListener? = null
    /**
     * Width used by the last layoutItem. Both bindFeedItem and onLayoutChange compare against it
     * to avoid rebuilding the pager.
     */
    private var lastWidth = 0
    private var feedItem: AbstractFeedItem? = null
    private var paintedIndicatorPage: Int = -1
    /**
     * Last page reported by scrolling. It survives rebinds and is used to repaint the dots.
     */
    private var currentPage = 0


    abstract fun getIconSource(item: AbstractFeedItem?): IImageDataSource

    /**
     * Returns the same drawable it was given, tinted only when the container view holder has a
     * person.
     */
    private fun applyPersonColor(view: ViewPagerFeedCell, sourceDrawable: BitmapDrawable): Drawable {
        val person: IPEPerson? = view.getContainerViewHolder()?.getPerson()
        if (person != null) {
            UiUtil.tintDrawable(sourceDrawable, person.getColor(view.context))
        }
        return sourceDrawable
    }

    abstract fun getTitle(item: AbstractFeedItem?): String

    abstract fun getItemLayoutId(): Int

    abstract fun createViewHolder(view: View): PageViewHolder

    abstract fun bindItem(viewHolder: PageViewHolder, item: PageItem)

    abstract fun getPageCount(item: AbstractFeedItem?): Int

    interface PageItem

    /**
     * Forces every page view to itemWidth by itemHeight, so all cards take the size measured in
     * layoutItem.
     */
    class PageAdapter(private val items: List<PageItem>,
                      private val itemWidth: Int,
                      private val itemHeight: Int,
                      private val feedCell: ViewPagerFeedCell) : RecyclerView.Adapter<PageViewHolder>() {
        override fun getItemCount(): Int {
            return items.count()
        }

        override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
            feedCell.bindItem(holder, items[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
            // Inflating against the parent with attach false gives the view layout params that can
            // then be resized.
            val view: View = LayoutInflater.from(parent.context).inflate(feedCell.getItemLayoutId(), parent, false)
            val layoutParams = view.layoutParams
            layoutParams.width = itemWidth
            layoutParams.height = itemHeight
            view.layoutParams = layoutParams
            return feedCell.createViewHolder(view)
        }

    }

    abstract class PageViewHolder(view: View) : RecyclerView.ViewHolder(view)

    abstract fun getPageItems(item: AbstractFeedItem?): List<PageItem>

    override fun bindFeedItem(item: AbstractFeedItem?) {

        super.bindFeedItem(item)

        titleView.setText(getTitle(item))

        var person = getContainerViewHolder()?.getPerson()
        if (person != null) {
            titleView.setTextColor(person.getTextColor(context))
        }

        val currentView = this
        titleImage.loadImage(getIconSource(item), null, null, null) { drawable -> applyPersonColor(currentView, drawable) }

        /**
         * Drops the previous listener, which captured the previously bound item.
         */
        if (layoutListener != null) {
            removeOnLayoutChangeListener(layoutListener)
            layoutListener = null
        }

        layoutListener = View.OnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            onLayoutChange(currentView, item, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
        }

        addOnLayoutChangeListener(layoutListener)

        /**
         * Lays out now only if the cell already has a width and either the width or the item
         * changed. A zero width leaves the work to the layout listener.
         */
        if (width > 0 && (lastWidth != width || feedItem != item)) {
            layoutItem(item, width)
        }

        pageIndicator.removeAllViews()
        val pageCount = getPageCount(item)

        /**
         * With zero or one page the dots are hidden.
         */
        if (pageCount <= 1) {
            pageIndicator.visibility = View.GONE
            paintedIndicatorPage = -1
        } else {
            // Resetting to -1 makes setPageIndicatorColor repaint the new dots even when
            // currentPage is unchanged.
            paintedIndicatorPage = -1
            pageIndicator.visibility = View.VISIBLE
            val indicatorSize = resources.getDimensionPixelOffset(R.dimen.wp_explore_more_page_indicator_size)
            val indicatorPadding = resources.getDimensionPixelSize(R.dimen.wp_general_margin_half)
            val indicatorLayoutParams = LinearLayout.LayoutParams(indicatorSize, indicatorSize)
            indicatorLayoutParams.marginStart = indicatorPadding
            indicatorLayoutParams.marginEnd = indicatorPadding
            // Adds one dot view per page, all sharing the same size and start/end margins.
            for (i in 0..(getPageCount(item) - 1)) {
                val imageView = ImageView(context)
                pageIndicator.addView(imageView, indicatorLayoutParams)
            }
            setPageIndicatorColor(currentPage)

        }

        person = getContainerViewHolder()?.getPerson()
        if (person != null) {
            val activeColor = person.getColor(context)
            // The fill is the person's color blended with white at 0.1f, and the border is a
            // 2-pixel stroke in the full color.
            val disabledColor = ColorUtil.blendColors(activeColor, Color.WHITE, 0.1f)
            val drawable = GradientDrawable()
            drawable.setColor(disabledColor)
            drawable.setStroke(2, activeColor)
            drawable.shape = GradientDrawable.RECTANGLE
            containerLayout.background = drawable
        }

    }

    /**
     * paintedIndicatorPage holds the last painted page index; -1 means nothing is painted
     * yet. Repainting is skipped when the page has not changed.
     */
    private fun setPageIndicatorColor(activePage: Int) {
        // Each dot gets its own mutated drawable, so tinting one does not change the shared
        // resource state. The active dot is opaque and the others are at half alpha. For example,
        // with 3 pages and page 1 active, the alphas are 0.5, 1, 0.5.
        if (activePage != paintedIndicatorPage) {
            paintedIndicatorPage = activePage
            val childCount = pageIndicator.childCount
            for (i in 0..(childCount - 1)) {
                val drawable: Drawable = pagerRecyclerView.resources.getDrawable(R.drawable.wp_tutorial_page_indicator_selected, null)
                drawable.mutate()
                val mutableIcon = drawable as GradientDrawable
                // Tints only when the container view holder has a person. It
                // is reached only when there are two or more pages.
                val person = getContainerViewHolder()?.getPerson()
                if (person != null) {
                    mutableIcon.setColor(person.getColor(context))
                }
                pageIndicator.getChildAt(i).background = drawable
                pageIndicator.getChildAt(i).alpha = if (activePage == i) 1f else 0.5f
            }
        }
        // Updated even when the repaint is skipped.
        currentPage = activePage
    }

    private fun setScroll(childWidth: Int) {
        // Scroll positions are turned into page numbers by PageScrollListener using childWidth,
        // and each page number repaints the dots.
        val scrollListener = PageScrollListener(pagerRecyclerView, fun(page: Int) {
            refreshPageIndicator(page)
        }, childWidth)
        // Clearing first keeps repeated layouts from adding one more listener each time.
        pagerRecyclerView.clearOnScrollListeners()
        pagerRecyclerView.addOnScrollListener(scrollListener)
    }

    private fun refreshPageIndicator(page: Int) {
        setPageIndicatorColor(page)
    }

    private fun relayoutItem(viewPagerFeedCell: ViewPagerFeedCell, item: AbstractFeedItem?, width: Int) {
        viewPagerFeedCell.layoutItem(item, width)
    }

    private fun onLayoutChange(viewPagerView: ViewPagerFeedCell, item: AbstractFeedItem?, v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // Relayout happens only when the width differs from lastWidth. It is posted to run 10 ms
        // later rather than inside the layout callback.
        val width = v!!.width
        if (width != viewPagerView.lastWidth) {
            viewPagerView.postDelayed({ viewPagerView.relayoutItem(viewPagerView, item, width) }, 10)
            // Set right away, so further callbacks at the same width do not post again before the
            // relayout runs.
            viewPagerView.lastWidth = width
        }
    }

    private fun layoutItem(item: AbstractFeedItem?, width: Int) {
        lastWidth = width
        feedItem = item

        val childWidth: Int
        // With several pages each card takes 87.5% of the width; for example, 800 px gives 700 px,
        // leaving 100 px of the row for the next card. A single card fills the width minus one
        // general margin.
        if (getPageCount(item) > 1) {
            childWidth = (width * 0.875f).toInt()
        } else {
            childWidth = width - resources.getDimensionPixelSize(R.dimen.wp_general_margin)
        }

        val inflater = LayoutInflater.from(context)
        val itemLayoutId = getItemLayoutId()
        // The throwaway holder is inflated with no parent and is used only for measuring, never
        // shown.
        val inflatedView = inflater.inflate(itemLayoutId, null, false)
        val exampleHolder = createViewHolder(inflatedView)

        var height = 0

        // Each page is bound at the exact card width with unlimited height, and the tallest result
        // sets the height of every card. An empty page list leaves the height at 0.
        for (childItem in getPageItems(item)) {
            bindItem(exampleHolder, childItem)

            exampleHolder.itemView.measure(View.MeasureSpec.makeMeasureSpec(childWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
            height = Math.max(exampleHolder.itemView.measuredHeight, height)
        }

        val layoutManager: LinearLayoutManager = LinearLayoutManagerWithSmoothScroller(context, LinearLayoutManager.HORIZONTAL, false)
        layoutManager.isSmoothScrollbarEnabled = true

        pagerRecyclerView.setLayoutManager(layoutManager)
        val adapter = PageAdapter(getPageItems(item), childWidth, height, this)
        pagerRecyclerView.setAdapter(adapter)

        val layoutParams = pagerRecyclerView.layoutParams as LinearLayout.LayoutParams
        // The pager height is the tallest card plus two half margins; for example, 300 plus 2 × 8
        // gives 316. The cast requires the RecyclerView's parent to be a LinearLayout.
        layoutParams.height = height + resources.getDimensionPixelSize(R.dimen.wp_general_margin_half) * 2
        pagerRecyclerView.setLayoutParams(layoutParams)

        // Only multi-page pagers get a scroll listener, because the dots are hidden otherwise.
        if (getPageCount(item) > 1) {
            setScroll(childWidth)
        }
    }

    /**
     * Every one of these ids must exist in the cell's layout, since the fields are lateinit and
     * used by bindFeedItem.
     */
    override fun bindViews() {
        titleView = findViewById(R.id.wp_pager_title)
        pagerRecyclerView = findViewById(R.id.wp_pager_recyclerview)
        pageIndicator = findViewById(R.id.wp_pager_page_indicator)
        titleImage = findViewById(R.id.wp_pager_image)
        containerLayout = findViewById(R.id.wp_container_layout)
    }

}
