/*
 * Binds an ExploreMoreItem page of the pager: it shows the title and text and makes the whole page
 * open the item's link through the given listener.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders.exploremore

import android.view.View
import android.widget.TextView
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.homepage.FeedActionListener
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.itemfeed.viewholders.viewpager.ViewPagerFeedCell
import com.brivitra.patientengagement.homepage.itemfeed.webservice.exploremore.ExploreMoreItem

/**
 * One explore-more page: the feature's title and text; a tap opens its link.
 */
class ExploreMoreGroupViewHolder(view: View) : ViewPagerFeedCell.PageViewHolder(view) {
    private val title: TextView = view.findViewById(R.id.wp_explore_more_title)
    private val text: TextView = view.findViewById(R.id.wp_explore_more_text)

    fun bind(item: ViewPagerFeedCell.PageItem, person: IPEPerson?, listener: FeedActionListener) {
        // The cast throws when the pager hands this holder any other kind of page.
        val page = item as ExploreMoreItem
        title.text = page.title
        text.text = page.text
        // Each bind replaces the click listener; the organization id is null, and person is passed
        // through even when it is null.
        itemView.setOnClickListener { listener.openDeepLink(itemView.context, person, page.link, null) }
    }
}
