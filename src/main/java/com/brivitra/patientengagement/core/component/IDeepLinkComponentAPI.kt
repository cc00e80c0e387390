package com.brivitra.patientengagement.core.component

import android.app.Activity
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.deeplink.IDeepLink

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
}
