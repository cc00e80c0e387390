/*
 * Binds a LinkedAccountItem page of the pager: it shows the organization name and builds the
 * account's buttons with FeedActionButtonsControl, using the listener fixed when the holder was
 * made.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders.linkedaccounts

import android.view.View
import android.widget.TextView
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.homepage.FeedActionListener
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.itemfeed.viewholders.viewpager.ViewPagerFeedCell
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedActionButtonsControl
import com.brivitra.patientengagement.homepage.itemfeed.webservice.linkedaccounts.LinkedAccountItem

/**
 * One linked account's page: the organization's name and the account's button, whose link goes to
 * [listener] with the organization.
 */
class LinkedAccountViewHolder(view: View, private val listener: FeedActionListener) : ViewPagerFeedCell.PageViewHolder(view) {
    private val name: TextView = view.findViewById(R.id.wp_linked_account_name)
    /**
     * This holder shows its buttons through this control rather than building them itself.
     */
    private val buttons: FeedActionButtonsControl = view.findViewById(R.id.wp_feed_buttons_control)

    fun bind(item: ViewPagerFeedCell.PageItem, person: IPEPerson?) {
        val account = item as LinkedAccountItem
        name.text = account.organizationName
        // The account is the action source, and its organization id goes along as orgId for the
        // deep links; there is no feed item, and the buttons stay enabled.
        buttons.bindActions(account, account.organizationId, person, listener, null, false)
    }
}
