package com.brivitra.patientengagement.authentication.login.utilities

import android.app.Activity
import com.brivitra.patientengagement.authentication.login.activities.LoginActivity
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import epic.mychart.android.library.general.DeepLinkRequest

/**
 * The deep links handled before login: organization selection (the login screen for the link's organization)
 * and token login (the login screen logging in with the link's token).
 */
object PreloginDeeplinkManager {
    /** @return true when the link was one of these and its login screen was opened */
    @JvmStatic
    fun handleDeeplink(activity: Activity, deepLink: DeepLinkRequest): Boolean {
        // A link without a feature is left to other handlers.
        val feature = deepLink.feature ?: return false
        // Feature names match ignoring case.
        val handled = feature.equals(DeepLinkFeatureIdentifier.ORG_SELECT.featureString, true) ||
            feature.equals(DeepLinkFeatureIdentifier.TOKEN_LOGIN.featureString, true)
        if (handled) {
            val params = HashMap<String, String>()
            // Parameters with a null value are dropped, and the others are passed as their
            // toString().
            deepLink.getQueryParameterMap().forEach { (name, value) -> if (value != null) params[name] = value.toString() }
            // Nothing is opened unless one of the two features matched.
            activity.startActivity(LoginActivity.makeIntent(activity, deepLink.getOrgId(), params))
        }
        return handled
    }
}
