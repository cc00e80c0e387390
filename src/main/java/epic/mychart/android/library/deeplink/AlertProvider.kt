package epic.mychart.android.library.deeplink

import android.content.Context
import android.content.DialogInterface
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.deeplink.IDeepLinkAlertProvider
import epic.mychart.android.library.R
import epic.mychart.android.library.dialogs.DialogFactory
import epic.mychart.android.library.prelogin.WebServer
import java.io.Serializable

/**
 * Tells the user that a deep link belongs to the organization [orgId], not the one signed in to, and calls
 * [onDismiss] when the alert goes away.
 */
class AlertProvider(private val orgId: String, @Transient private val onDismiss: (() -> Unit)? = null) :
    IDeepLinkAlertProvider, Serializable {

    /**
     * The message names the brand of the signed-in server; it is empty when there is none.
     */
    override fun showMismatchedOrgAlert(context: Context, deepLink: IDeepLink) {
        val message = context.getString(R.string.wp_deeplink_mismatched_org_message, WebServer.currentServer?.myChartBrandName.orEmpty())
        DialogFactory.showAlert(context, null, message, null, object : DialogFactory.DismissCallback {
            override fun onDismiss(dialog: DialogInterface) {
                // onDismiss is @Transient: after the provider is serialized and read back it is
                // null, and dismissing calls nothing.
                onDismiss?.invoke()
            }
        })
    }
}
