package com.brivitra.patientengagement.homepage.itemfeed.webservice.linkedaccounts

import android.content.Context
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.itemfeed.viewholders.viewpager.ViewPagerFeedCell
import com.brivitra.patientengagement.homepage.itemfeed.webservice.FeedRequestManager
import com.brivitra.patientengagement.homepage.itemfeed.webservice.Subject
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedActionButtonsControl
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.Action
import com.google.gson.annotations.SerializedName

/**
 * The "switch accounts" pager: one page per account the user has linked at another organization. A
 * working link goes to that account's home; a failed one asks to log in there again.
 */
open class LinkedAccountsGroupItem(private val accounts: List<ViewPagerFeedCell.PageItem> = emptyList()) : AbstractFeedItem() {
    fun getAccounts(): List<ViewPagerFeedCell.PageItem> = accounts

    override fun getViewHolderLayoutId(): Int = R.layout.wp_hmp_linked_accounts_cell

    override fun shouldShowSideBar(): Boolean = false
}

/**
 * The linked-accounts pager as the feed adds it, made from the accounts last loaded from the server.
 */
class LinkedAccountsFeedItem(accounts: List<ViewPagerFeedCell.PageItem> = emptyList()) : LinkedAccountsGroupItem(accounts) {
    companion object {
        /**
         * One value for the whole process, shared by every caller; clear() must run when the
         * session ends, or a later user would get these accounts.
         */
        private var response: LinkedAccountsResponse? = null

        /**
         * Loads the user's linked accounts from the server; [onLoaded] runs once they are in.
         */
        fun load(userContext: UserContext, onLoaded: Runnable) {
            FeedRequestManager.getInstance().getLinkedAccounts(userContext)
                .setOnCompleteListener {
                    // Stored before onLoaded runs, so the callback can call create and get the new
                    // accounts.
                    response = it
                    onLoaded.run()
                }
                .run()
        }

        /**
         * Forgets the loaded linked accounts (the session they belong to is over).
         */
        fun clear() {
            response = null
        }

        /**
         * @return the pager of the loaded linked accounts, or null when there are none or no feed
         */
        fun create(context: Context, subjects: List<Subject>): LinkedAccountsFeedItem? {
            // Null until load completes, and null again after clear.
            val loaded = response ?: return null
            // No pager for an empty feed, even when accounts are loaded.
            if (subjects.isEmpty()) {
                return null
            }
            val open = context.getString(R.string.wp_linked_account_open)
            val logIn = context.getString(R.string.wp_linked_account_log_in)
            // Active links come first, then failed ones, each in server order; e.g. 2 active and 1
            // failed give 3 pages, with the failed one last.
            val accounts = loaded.activeLinks.orEmpty().map {
                LinkedAccountItem(it.organizationId, it.organizationName, Action("open", open, DeepLinkFeatureIdentifier.MYCHART_HOME.featureString, Action.ActionUriType.DEEP_LINK))
            } + loaded.failedLinks.orEmpty().map {
                // A failed link's button leads to logout, so the user can log in again at that
                // organization.
                LinkedAccountItem(it.organizationId, it.organizationName, Action("login", logIn, DeepLinkFeatureIdentifier.LOGOUT.featureString, Action.ActionUriType.DEEP_LINK))
            }
            // An empty result gives null, so the feed never shows a pager with no pages.
            return if (accounts.isEmpty()) null else LinkedAccountsFeedItem(accounts)
        }
    }
}

/**
 * One linked account's page, with its one button.
 */
class LinkedAccountItem(val organizationId: String, val organizationName: String, private val action: Action) :
    ViewPagerFeedCell.PageItem, FeedActionButtonsControl.ActionSource {
    /**
     * A new one-item list on each call.
     */
    override fun getActions(): List<Action> = listOf(action)
}

/** A linked account that works. */
internal data class ActiveLink(
    @SerializedName("OrganizationId") val organizationId: String,
    @SerializedName("OrganizationName") val organizationName: String
)

/** A linked account the organization could not be reached for; the user logs in there again. */
internal data class FailedLink(
    @SerializedName("OrganizationId") val organizationId: String,
    @SerializedName("OrganizationName") val organizationName: String
)
