package epic.mychart.android.library.api.interfaces.listeners

import epic.mychart.android.library.api.interfaces.IWPDeepLink
import epic.mychart.android.library.api.interfaces.IWPPerson

/**
 * Set by the app's host to answer questions about a deep link while it is carried out.
 */
interface IWPDeepLinkActionListener {
    /**
     * @return true when the host opened the link itself, so the app does not
     */
    fun onDeepLinkInvoked(deepLink: IWPDeepLink, queryParameters: Map<String, Any?>): Boolean

    /**
     * @return true when the app may switch to [person], the link's patient, to open it
     */
    fun shouldExecuteDeepLink(deepLink: IWPDeepLink, person: IWPPerson): Boolean
}
