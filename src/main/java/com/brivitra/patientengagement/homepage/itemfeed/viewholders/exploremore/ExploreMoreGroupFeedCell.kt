/*
 * Shows an explore-more group feed item as a paged cell by supplying the ViewPagerFeedCell
 * overrides for the page layout, the page items and count, the title and the icon, each read from
 * the item cast to ExploreMoreGroupItem. Each page view is wrapped in an
 * ExploreMoreGroupViewHolder and bound with the container's person, with this cell as the
 * listener. Menu selections and deep links raised by pages are passed on to the container view
 * holder's action listener.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders.exploremore

import android.content.Context
import android.util.AttributeSet
import android.view.View

import com.brivitra.patientengagement.core.images.IImageDataSource
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.homepage.FeedActionListener
import com.brivitra.patientengagement.homepage.ImageDataSources
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.itemfeed.viewholders.viewpager.ViewPagerFeedCell
import com.brivitra.patientengagement.homepage.itemfeed.webservice.exploremore.ExploreMoreGroupItem
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem
import com.brivitra.patientengagement.homepage.menu.FeatureMenuItem

class ExploreMoreGroupFeedCell : ViewPagerFeedCell, FeedActionListener {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun getItemLayoutId(): Int = R.layout.wp_hmp_explore_more_item

    /**
     * A null item, or any item that is not an ExploreMoreGroupItem, makes this cast throw, and the
     * same cast is used for the count, title and icon.
     */
    override fun getPageItems(item: AbstractFeedItem?): MutableList<ViewPagerFeedCell.PageItem> =
        (item as ExploreMoreGroupItem).exploreMoreItems

    override fun getPageCount(item: AbstractFeedItem?): Int =
        (item as ExploreMoreGroupItem).exploreMoreItems.size

    override fun createViewHolder(view: View): ViewPagerFeedCell.PageViewHolder = ExploreMoreGroupViewHolder(view)

    /**
     * The person is null when getContainerViewHolder() returns null, and passing this routes page
     * actions back through the two overrides below.
     */
    override fun bindItem(
        viewHolder: ViewPagerFeedCell.PageViewHolder,
        item: ViewPagerFeedCell.PageItem
    ) {
        (viewHolder as ExploreMoreGroupViewHolder).bind(
            item,
            getContainerViewHolder()?.getPerson(),
            this
        )
    }

    override fun getTitle(item: AbstractFeedItem?): String = (item as ExploreMoreGroupItem).headerDisplayText

    override fun getIconSource(item: AbstractFeedItem?): IImageDataSource = ImageDataSources.getImageDataSourceFromImageDescriptor(
        context, (item as ExploreMoreGroupItem).imageDescriptor
    )

    /**
     * Requires a container view holder, because the !! throws a NullPointerException when
     * getContainerViewHolder() returns null as a page reports an action.
     */
    override fun onMenuItemSelected(context: Context?, person: IPEPerson?, feature: FeatureMenuItem?) {
        getContainerViewHolder()!!.getActionListener().onMenuItemSelected(context, person, feature)
    }

    override fun openDeepLink(context: Context?, person: IPEPerson?, link: String?, orgId: String?) {
        getContainerViewHolder()!!.getActionListener().openDeepLink(context, person, link, orgId)
    }
}
