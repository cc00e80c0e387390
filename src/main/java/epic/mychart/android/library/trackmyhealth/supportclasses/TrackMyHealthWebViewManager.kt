/*
 * Customizes the shared web view fragment manager for the health-tracking web pages. It supplies
 * device parameters that describe the platform and Health Connect state, and refreshes linked
 * accounts after each page load. It reloads content when the app returns to the foreground on the
 * connection-details page or after a background sync, and it routes Health Connect onboarding deep
 * links through a for-result launch.
 */
package epic.mychart.android.library.trackmyhealth.supportclasses

import android.content.Context

import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.model.PEOrganizationInfo
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager
import com.brivitra.patientengagement.core.mychartweb.Parameter

import epic.mychart.android.library.externalaccounts.healthconnect.HealthConnectUtils
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.general.DeepLinkRequest
import epic.mychart.android.library.springboard.BaseFeatureType
import epic.mychart.android.library.trackmyhealth.fragments.TrackMyHealthWebViewFragment

class TrackMyHealthWebViewManager : MyChartWebViewFragmentManager() {

    /**
     * List of parameters providing details about the device's health data status.
     */
    companion object {
        /**
         * Builds two string parameters: the external source's value as text, and whether Health
         * Connect is enabled as "true" or "false".
         */
        @JvmStatic
        fun getDeviceParameters(context: Context): List<Parameter> {
            val sdkStatus = HealthConnectUtils.getSdkStatus(context)
            val healthConnectIsEnabled = HealthConnectUtils.isHealthConnectEnabled(context)
            return mutableListOf(
                Parameter("devicePlatform", HealthConnectUtils.getExternalSource(context).value.toString()),
                Parameter("healthConnectAvailable", healthConnectIsEnabled.toString())
            )
        }
    }

    /**
     * Runs the base handling first. Then, only when the health-links feature is on and the
     * fragment is a TrackMyHealthWebViewFragment, it refreshes that fragment's linked accounts;
     * the safe cast skips any other fragment type.
     */
    override fun onPageFinished(fragment: MyChartWebViewFragment, url: String) {
        super.onPageFinished(fragment, url)
        if (BaseFeatureType.HEALTH_LINKS.isFeatureEnabled) {
            (fragment as? TrackMyHealthWebViewFragment)?.refreshLinkedAccounts()
        }
    }

    /**
     * These strings must match the branches in onBroadcastReceived, or the action is received but
     * ignored.
     */
    override fun getBroadcastActions(): List<String> {
        return listOf(
            "com.brivitra.patientengagement.application.broadcast.IApplicationComponentAPI#ACTION_APP_FOREGROUNDED",
            "BACKGROUND_SYNC_SUCCEEDED"
        )
    }

    override fun onBroadcastReceived(fragment: MyChartWebViewFragment, action: String?) {
        when (action) {
            "com.brivitra.patientengagement.application.broadcast.IApplicationComponentAPI#ACTION_APP_FOREGROUNDED" -> {
                val currentPath = fragment.getCurrentUri()?.path
                // A null URI or path yields false. The match is by substring and ignores case, so
                // a path such as /App/Track-My-Health/Connection-Details/3 still triggers a
                // reload.
                val isConnectionDetails = currentPath?.contains("app/track-my-health/connection-details", ignoreCase = true) == true
                if (isConnectionDetails) {
                    fragment.reloadContent()
                }
            }

            "BACKGROUND_SYNC_SUCCEEDED" -> {
                fragment.reloadContent()
            }
        }
    }

    override fun handleDeepLink(fragment: MyChartWebViewFragment, deepLink: IDeepLink, peOrganizationInfo: PEOrganizationInfo?) {
        // A detached fragment has no context, so the deep link is dropped without reaching the
        // default handling either.
        val context = fragment.context ?: return
        // Only a DeepLinkRequest for onboarding is launched for a result delivered to this
        // fragment; everything else takes the base path.
        if (deepLink is DeepLinkRequest && deepLink.getFeatureType() == BaseFeatureType.HEALTH_CONNECT_ONBOARDING) {
            // 9791 is the request code for the Health Connect onboarding result
            DeepLinkManager.executeDeepLinkForResult(
                context,
                deepLink,
                9791,
                fragment
            )
        } else {
            super.handleDeepLink(fragment, deepLink, peOrganizationInfo)
        }
    }
}
