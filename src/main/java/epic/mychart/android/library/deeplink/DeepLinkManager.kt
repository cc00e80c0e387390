package epic.mychart.android.library.deeplink

import android.app.Activity
import android.content.Context
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import epic.mychart.android.library.general.DeepLinkRequest
import java.io.Serializable
import epic.mychart.android.library.general.DeepLinkManager as DeepLinkEngine

/**
 * The deep-link component other components look up (key DeepLinkManager): it hands their links to the app's
 * deep-link engine.
 */
class DeepLinkManager : IDeepLinkComponentAPI {
    override fun parseDeepLink(url: String): IDeepLink = DeepLinkRequest(url)

    override fun handleDeepLink(activity: Activity, deepLink: IDeepLink, requestCode: Int?, caller: Fragment?) {
        // fromDeepLink turns a link built by any component into the engine's request type;
        // requestCode and caller pass through unchanged.
        DeepLinkEngine.executeDeepLinkForResult(activity, DeepLinkRequest.Companion.fromDeepLink(deepLink), requestCode, caller)
    }

    override fun createDeepLink(feature: DeepLinkFeatureIdentifier, queryParams: HashMap<String, String>?): IDeepLink =
        DeepLinkEngine.createDeepLink("epichttp://", feature, queryParams)

    override fun launchDeepLink(context: Context?, url: String, params: Map<DeepLinkParam, Serializable>, options: Set<DeepLinkOption>) {
        // A null context makes the launch do nothing.
        context ?: return
        DeepLinkEngine.executeUrlWithOptions(context, url, params, options)
    }
}
