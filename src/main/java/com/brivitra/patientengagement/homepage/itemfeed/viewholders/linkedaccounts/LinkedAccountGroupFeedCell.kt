/*
 * Shows a group of linked accounts as horizontally paged cards, each under a fixed switch-accounts
 * title and icon. The base pager gets its page count and pages from the LinkedAccountsGroupItem's
 * account list, and gets the layout id and view holder it uses to create and bind each card from
 * here. Deep links chosen on a card are matched on their scheme, host and path only. Logout and
 * sign-up links go to the authentication component, home and manage-linked links go to the
 * container's action listener, and any other link is ignored. logActionUsage also records a
 * feature metric for logout, sign-up and home actions.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders.linkedaccounts

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.util.getAuthenticationComponentAPI
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.images.IImageDataSource
import com.brivitra.patientengagement.core.images.LocalImageDataSource
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.core.session.SupportedFeature
import com.brivitra.patientengagement.core.utilities.AuditUtil
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.utilities.guard
import com.brivitra.patientengagement.homepage.FeedActionListener
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.itemfeed.viewholders.viewpager.ViewPagerFeedCell
import com.brivitra.patientengagement.homepage.itemfeed.views.FeedActionButtonsControl
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.Action
import com.brivitra.patientengagement.homepage.itemfeed.webservice.linkedaccounts.LinkedAccountItem
import com.brivitra.patientengagement.homepage.itemfeed.webservice.linkedaccounts.LinkedAccountsGroupItem
import com.brivitra.patientengagement.homepage.menu.FeatureMenuItem
import java.lang.ref.WeakReference
import java.net.URI

class LinkedAccountGroupFeedCell : ViewPagerFeedCell, FeedActionListener {
    private var itemRef: WeakReference<ViewPagerFeedCell.PageItem>? = null
    override fun getIconSource(item: AbstractFeedItem?): IImageDataSource {
        // The icon is the same local drawable for every item; the base class tints it with the
        // person's color once it loads.
        return LocalImageDataSource(getContext(), R.drawable.wp_switch_org_icon)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}

    override fun getTitle(item: AbstractFeedItem?): String {
        return context.resources.getString(R.string.wp_switch_accounts_title)
    }

    override fun openDeepLink(context: Context?, person: IPEPerson?, targetUri: String?, orgToSignUp: String?) {
        val uri = Uri.parse(targetUri)
        val uriWithAuthority = URI(uri.scheme, uri.host, uri.path, null, null).toString()

        // Logout link: hand off to the authentication component's login workflow
        if (StringUtils.stringsMatch(uriWithAuthority, DeepLinkFeatureIdentifier.LOGOUT.featureString, true)) {
            // When no authentication component is returned, the logout link does nothing.
            val authComponent: IAuthenticationComponentAPI? = getAuthenticationComponentAPI()
            if (authComponent != null) {
                authComponent.launchLoginWorkflow(getContext(), orgToSignUp, emptyMap())
            }
            // Sign-up link: only handled when an organization is given
        } else if (StringUtils.stringsMatch(uriWithAuthority, DeepLinkFeatureIdentifier.GOTO_SIGNUP.featureString, true)) {
            // A sign-up link with no organization is dropped without any action.
            if (null != orgToSignUp) {
                val authComponent: IAuthenticationComponentAPI? = getAuthenticationComponentAPI()
                if (authComponent != null) {
                    authComponent.launchSignUpWorkflow(getContext(), orgToSignUp)
                }
            }
            // Home and manage-linked links are passed on to the container's action listener
        } else if (StringUtils.stringsMatch(uriWithAuthority, DeepLinkFeatureIdentifier.MYCHART_HOME.featureString, true)
                || StringUtils.stringsMatch(uriWithAuthority, DeepLinkFeatureIdentifier.COMMUNITY_MANAGE_LINKED.featureString, true)) {

            // The listener receives the original targetUri, including any query, not the stripped
            // form used for matching.
            getContainerViewHolder()?.getActionListener()?.openDeepLink(context, person, targetUri, orgToSignUp)
        }
    }

    override fun logActionUsage(actionSource: FeedActionButtonsControl.ActionSource?, action: Action?) {
        // Base logging always runs first, before any of the checks below.
        super.logActionUsage(actionSource, action)
        val contextProvider = ContextProvider.getInstance()
        // The user context is looked up for the organization context's organization and the first
        // entry of its user list.
        val sessionContext = contextProvider.getUserContext(ContextProvider.getInstance().getOrganizationContext()?.getOrganization(), ContextProvider.getInstance().getOrganizationContext()?.getUsers()?.get(0))

        // Whether to return early depends on guard's result for two checks: the action is
        // non-null, and the session's organization has feature usage logging available.
        if (guard(action != null,
                sessionContext?.getOrganization()?.isFeatureAvailable(SupportedFeature.FEATURE_USAGE_LOGGING) == true) != null) {
            return
        }

        // Log the feature related to LinkedAccounts
        var metric: AuditUtil.FeatureTrackingMetric = AuditUtil.FeatureTrackingMetric.UNKNOWN
        // These checks compare the action's full URI, not a stripped one. A manage-linked action
        // or any unmatched action leaves the metric UNKNOWN, and nothing extra is logged.
        if (StringUtils.stringsMatch(action?.getUri(), DeepLinkFeatureIdentifier.LOGOUT.featureString, true)) {
            metric = AuditUtil.FeatureTrackingMetric.MOBILE_GO_TO_LOGIN_PAGE
        } else if (StringUtils.stringsMatch(action?.getUri(), DeepLinkFeatureIdentifier.GOTO_SIGNUP.featureString, true)) {
            metric = AuditUtil.FeatureTrackingMetric.MOBILE_GO_TO_SIGNUP
        } else if (StringUtils.stringsMatch(action?.getUri(), DeepLinkFeatureIdentifier.MYCHART_HOME.featureString, true)) {
            metric = AuditUtil.FeatureTrackingMetric.MOBILE_JUMP_TO_ACCOUNT
        }

        if (metric != AuditUtil.FeatureTrackingMetric.UNKNOWN) {
            AuditUtil.logFeatureMetric(metric)
        }
    }

    override fun getItemLayoutId(): Int {
        return R.layout.wp_hmp_linked_account_item
    }

    override fun createViewHolder(view: View): ViewPagerFeedCell.PageViewHolder {
        // Every holder the adapter gets is a LinkedAccountViewHolder, so the cast in bindItem
        // holds for holders created here.
        return LinkedAccountViewHolder(view, this)
    }

    /**
     * This is called by the adapter for visible cards and also by the base class's measuring pass
     * over all pages. As a result, itemRef points at whichever LinkedAccountItem was bound last.
     */
    override fun bindItem(viewHolder: ViewPagerFeedCell.PageViewHolder, item: ViewPagerFeedCell.PageItem) {
        if (item is LinkedAccountItem) {
            itemRef = WeakReference(item)
        }
        (viewHolder as LinkedAccountViewHolder).bind(item, getContainerViewHolder()?.getPerson())
    }

    override fun onMenuItemSelected(context: Context?, person: IPEPerson?, clickedItem: FeatureMenuItem?) {
        getContainerViewHolder()?.getActionListener()?.onMenuItemSelected(context, person, clickedItem)
    }

    override fun getPageCount(item: AbstractFeedItem?): Int {
        // The cast expects a LinkedAccountsGroupItem. A null or any other item type makes it
        // throw.
        return (item as LinkedAccountsGroupItem).getAccounts().size
    }

    override fun getPageItems(item: AbstractFeedItem?): List<ViewPagerFeedCell.PageItem> {
        return (item as LinkedAccountsGroupItem).getAccounts()
    }

}
