package com.brivitra.patientengagement.core.component

import android.app.Activity
import android.content.Context
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import java.io.Serializable

/**
 * The deep-link engine.
 */
interface IDeepLinkComponentAPI : IComponentAPI {
    /**
     * @return the link a URL stands for
     */
    fun parseDeepLink(url: String): IDeepLink

    /**
     * Carries out [deepLink] from [activity]; with a [requestCode] the result comes back to [caller].
     */
    fun handleDeepLink(activity: Activity, deepLink: IDeepLink, requestCode: Int?, caller: Fragment?)

    /**
     * @return the link to [feature] with the query parameters [queryParams]
     */
    fun createDeepLink(feature: DeepLinkFeatureIdentifier, queryParams: HashMap<String, String>?): IDeepLink

    /**
     * Carries out the link [url] from [context] with the parameters and options given.
     */
    fun launchDeepLink(context: Context?, url: String, params: Map<DeepLinkParam, Serializable>, options: Set<DeepLinkOption>)
}
