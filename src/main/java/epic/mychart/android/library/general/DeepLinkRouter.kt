package epic.mychart.android.library.general

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam
import epic.mychart.android.library.api.enums.WPAPIActivityIdentifier
import epic.mychart.android.library.api.interfaces.IWPDeepLink
import epic.mychart.android.library.springboard.BaseFeatureType
import java.io.Serializable
import java.util.EnumMap
import java.util.Locale

/**
 * Finds the feature a deep link opens from the feature part of its URL, and the values its query carries.
 */
object DeepLinkRouter {
    /**
     * Keys must be lower case, because resolveFeatureType lower-cases the feature before it looks
     * it up. With `+`, a later map overrides an earlier one for the same key.
     */
    private val featureTypes: Map<String, BaseFeatureType> = mapOf(
        DeepLinkFeatureIdentifier.ACCOUNT_SETTINGS to BaseFeatureType.ACCOUNT_SETTINGS,
        DeepLinkFeatureIdentifier.APP_SETTINGS to BaseFeatureType.APP_SETTINGS,
        DeepLinkFeatureIdentifier.BATTERY_SAVER_SETTINGS to BaseFeatureType.BATTERY_SAVER_SETTINGS,
        DeepLinkFeatureIdentifier.COMMUNITY_MANAGE_LINKED to BaseFeatureType.COMMUNITY_MANAGE_LINKED,
        DeepLinkFeatureIdentifier.HEALTH_CONNECT_ONBOARDING to BaseFeatureType.HEALTH_CONNECT_ONBOARDING,
        DeepLinkFeatureIdentifier.HEALTH_CONNECT_SETTINGS to BaseFeatureType.HEALTH_CONNECT_SETTINGS,
        DeepLinkFeatureIdentifier.HEALTH_LINKS to BaseFeatureType.HEALTH_LINKS,
        DeepLinkFeatureIdentifier.LOGOUT to BaseFeatureType.LOGOUT,
        DeepLinkFeatureIdentifier.MOBILE_APP_REVIEW to BaseFeatureType.MOBILE_APP_REVIEW,
        DeepLinkFeatureIdentifier.MYCHART_HOME to BaseFeatureType.MYCHART_HOME,
        DeepLinkFeatureIdentifier.WELCOME_WIZARD to BaseFeatureType.WELCOME_WIZARD
    ).mapKeys { it.key.featureString } + mapOf(
        "externalpaymentwindow" to BaseFeatureType.EXTERNAL_PAYMENT_WINDOW,
        "drivingdirections" to BaseFeatureType.DRIVING_DIRECTIONS,
        "bluetoothdeviceconnection" to BaseFeatureType.BLUETOOTH_DEVICE_CONNECTION,
        "bluetoothdevicedisconnection" to BaseFeatureType.BLUETOOTH_DEVICE_DISCONNECTION
    ) + WPAPIActivityIdentifier.Feature.entries.filter { it != WPAPIActivityIdentifier.Feature.OTHER }
        .associate { it.featureString to BaseFeatureType.GENERIC_MO_JUMP } +
        // The pages of the components the app registers at start (MyChartManager): test results, messaging, visits, medications.
        listOf("testresults", "messages", "visits", "medications").associateWith { BaseFeatureType.GENERIC_MO_JUMP }

    /** Features that only the app's own pages link to, never a link from outside the app. */
    private val internalOnlyTypes = setOf(BaseFeatureType.EXTERNAL_PAYMENT_WINDOW, BaseFeatureType.BLUETOOTH_DEVICE_DISCONNECTION)

    /** The params a link's query can carry, by their names (any case). */
    private val queryParams = listOf(DeepLinkParam.OrgId, DeepLinkParam.RemoteOrgId, DeepLinkParam.WprId)

    /**
     * @return the feature the link opens, UNSUPPORTED for a feature the app doesn't know, null for a link without one
     */
    @JvmStatic
    fun resolveFeatureType(deepLink: DeepLinkRequest): BaseFeatureType? {
        val feature = deepLink.feature ?: return null
        // Locale.US keeps the lookup the same on every device locale, e.g. one where "I"
        // lower-cases to a dotless i.
        return featureTypes[feature.lowercase(Locale.US)] ?: BaseFeatureType.UNSUPPORTED
    }

    @JvmStatic
    fun getFeatureType(link: IWPDeepLink): BaseFeatureType = resolveFeatureType(DeepLinkRequest.fromWPDeepLink(link)) ?: BaseFeatureType.UNSUPPORTED

    @JvmStatic
    fun isInternalOnly(type: BaseFeatureType): Boolean = type in internalOnlyTypes

    /**
     * @return the intent that opens the link's screen, or null when there is none
     */
    @JvmStatic
    fun createIntent(deepLink: DeepLinkRequest, context: Context): Intent? =
        DeepLinkManager.buildIntent(context, resolveFeatureType(deepLink), deepLink)

    /**
     * @return the params the URL's query names ("orgId", "remoteOrgId", "wprId", any case), the first value of each
     */
    @JvmStatic
    fun parseDeepLinkParams(url: String): Map<DeepLinkParam, Serializable> {
        val params = EnumMap<DeepLinkParam, Serializable>(DeepLinkParam::class.java)
        val uri = Uri.parse(url)
        // An opaque URI throws on query access, so it yields no params.
        if (!uri.isHierarchical) {
            return params
        }
        for (name in uri.queryParameterNames) {
            // Names are matched to the enum names ignoring case, e.g. "ORGID" gives OrgId. Other
            // names are skipped.
            val param = queryParams.firstOrNull { it.name.equals(name, ignoreCase = true) } ?: continue
            // The first spelling seen wins: "?orgId=a&ORGID=b" gives OrgId "a".
            if (!params.containsKey(param)) {
                uri.getQueryParameter(name)?.let { params[param] = it }
            }
        }
        return params
    }
}
