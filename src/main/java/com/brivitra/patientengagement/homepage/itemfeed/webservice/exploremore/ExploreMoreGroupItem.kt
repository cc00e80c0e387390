package com.brivitra.patientengagement.homepage.itemfeed.webservice.exploremore

import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.itemfeed.viewholders.viewpager.ViewPagerFeedCell
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem
import com.google.gson.annotations.SerializedName

/**
 * The "explore more" pager after the feed's groups, as the server sends it: a title, an icon and one
 * page per suggested feature.
 */
class ExploreMoreGroupItem : AbstractFeedItem() {
    @SerializedName("HeaderText")
    val headerDisplayText: String = ""

    /** Names the pager's icon. */
    @SerializedName("ImageDescriptor")
    val imageDescriptor: String? = null

    @SerializedName("Items")
    private val items: List<ExploreMoreItem>? = null

    /**
     * A fresh copy on every read, so changing the returned list leaves the item alone; empty when
     * the server sent no Items.
     */
    val exploreMoreItems: MutableList<ViewPagerFeedCell.PageItem>
        get() = items.orEmpty().toMutableList()

    override fun getViewHolderLayoutId(): Int = R.layout.wp_hmp_explore_more_cell

    /**
     * The pager stands after all groups and belongs to no person, so it has no side bar.
     */
    override fun shouldShowSideBar(): Boolean = false
}

/**
 * One page of the pager: a feature, what it is for, and the link that opens it.
 */
class ExploreMoreItem : ViewPagerFeedCell.PageItem {
    @SerializedName("Title")
    val title: String = ""

    @SerializedName("Text")
    val text: String = ""

    @SerializedName("Link")
    val link: String = ""
}
