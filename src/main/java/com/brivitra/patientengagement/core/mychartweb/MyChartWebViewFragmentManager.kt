package com.brivitra.patientengagement.core.mychartweb

import android.os.Bundle
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.model.PEOrganizationInfo

/**
 * What a feature adds to a [MyChartWebViewFragment]: reactions to page loads, to app broadcasts and to
 * deep links the page opens. A fragment rebuilds its manager from the manager's class and [getArgs].
 */
open class MyChartWebViewFragmentManager {
    open fun getArgs(): Bundle = Bundle()

    /**
     * Takes back the [getArgs] of the manager this one is rebuilt from.
     */
    open fun setArgs(args: Bundle) {}

    open fun onPageFinished(fragment: MyChartWebViewFragment, url: String) {}

    /**
     * Actions of the in-app broadcasts the fragment listens to while it is shown.
     */
    open fun getBroadcastActions(): List<String> = emptyList()

    open fun onBroadcastReceived(fragment: MyChartWebViewFragment, action: String?) {}

    /**
     * Opens a deep link the page asked for, through the deep-link component.
     */
    open fun handleDeepLink(fragment: MyChartWebViewFragment, deepLink: IDeepLink, peOrganizationInfo: PEOrganizationInfo?) {
        val activity = fragment.activity ?: return
        ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI::class.java)
            ?.handleDeepLink(activity, deepLink, null, fragment)
    }

    /**
     * Opens a deep link on behalf of the page shown with [args].
     */
    fun openDeepLink(fragment: MyChartWebViewFragment, deepLink: IDeepLink, args: MyChartWebArgs?) {
        handleDeepLink(fragment, deepLink, null)
    }
}
