/*
 * Maps each BaseFeatureType to the Intent that shows it. The targets are a native screen, a system
 * settings page, the store listing, a map query, an empty Intent for features the deep-link engine
 * runs from extras, or an organization web page. The result is null for a null context, for any
 * type not listed, and for a web feature with no signed-in user or no feature name, so callers
 * must handle null.
 */
package epic.mychart.android.library.springboard

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.fragments.BluetoothDeviceConnectionFragment
import epic.mychart.android.library.externalaccounts.healthconnect.HealthConnectOnboardingActivity
import epic.mychart.android.library.externalaccounts.healthconnect.HealthConnectUtils
import epic.mychart.android.library.externalaccounts.shared.healthlinks.HealthLinksActivity
import epic.mychart.android.library.general.DeepLinkRequest
import epic.mychart.android.library.general.PersonProvider

/**
 * Builds the intent that opens a deep link's feature. Features of the organization's site open its page (named by
 * the link's feature) in the app's web view, for the patient the session acts for.
 */
object FeatureIntentBuilder {
    /**
     * Lets Java callers write FeatureIntentBuilder.buildIntent(...) without going through
     * INSTANCE.
     */
    @JvmStatic
    fun buildIntent(context: Context?, type: BaseFeatureType, deepLink: DeepLinkRequest): Intent? {
        context ?: return null
        return when (type) {
            BaseFeatureType.HEALTH_LINKS -> Intent(context, HealthLinksActivity::class.java)
            BaseFeatureType.BLUETOOTH_DEVICE_CONNECTION -> ComponentActivity.makeIntent(context, BluetoothDeviceConnectionFragment())
            BaseFeatureType.HEALTH_CONNECT_ONBOARDING -> Intent(context, HealthConnectOnboardingActivity::class.java)
            BaseFeatureType.HEALTH_CONNECT_SETTINGS -> HealthConnectUtils.createSettingsIntent()
            // Opens this app's own details page in system settings, using a URI of the form
            // package:<app package>.
            BaseFeatureType.APP_SETTINGS ->
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
            BaseFeatureType.BATTERY_SAVER_SETTINGS -> Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            // Builds the store listing from the running app's own package name, so each host app
            // opens its own page.
            BaseFeatureType.MOBILE_APP_REVIEW ->
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.packageName))
            BaseFeatureType.MYCHART_HOME -> MyChartManager.getMainActivityIntentInternal(context)
            // Reads the link's address query parameter. If it is missing, the query is empty
            // ("geo:0,0?q="). Uri.encode escapes the text, so "a b" becomes "a%20b".
            BaseFeatureType.DRIVING_DIRECTIONS ->
                Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(deepLink.getQueryParameterMap()["address"]?.toString().orEmpty())))
            // The deep-link engine carries these out itself from the intent's extras.
            BaseFeatureType.EXTERNAL_PAYMENT_WINDOW, BaseFeatureType.BLUETOOTH_DEVICE_DISCONNECTION -> Intent()
            // All four share one web path; the page opened comes from the link's feature name, not
            // from the type.
            BaseFeatureType.GENERIC_MO_JUMP, BaseFeatureType.ACCOUNT_SETTINGS, BaseFeatureType.COMMUNITY_MANAGE_LINKED,
            BaseFeatureType.WELCOME_WIZARD -> webPageIntent(context, type, deepLink)
            else -> null
        }
    }

    private fun webPageIntent(context: Context, type: BaseFeatureType, deepLink: DeepLinkRequest): Intent? {
        // A web page needs a signed-in user; without one there is no intent. The patient context
        // may still be null.
        val userContext = PersonProvider.userContext ?: return null
        // The page name is the feature name in lowercase, so a feature "AccountSettings" opens
        // page "accountsettings". A link with no feature gives null.
        val page = deepLink.feature?.lowercase() ?: return null
        val args = MyChartWebArgs(userContext, PersonProvider.patientContext, page, deepLink.getParameterList())
        // The feature's display name becomes the page title, with a close button.
        val fragment = MyChartWebViewFragment.newInstance(args, null, type.getName(context), MyChartWebViewFragment.ButtonStyle.CLOSE, false)
        return ComponentActivity.makeIntent(context, fragment)
    }
}
