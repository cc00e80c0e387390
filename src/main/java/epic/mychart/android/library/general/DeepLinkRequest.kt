package epic.mychart.android.library.general

import android.net.Uri
import androidx.core.text.HtmlCompat
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.deeplink.IDeepLinkLoader
import com.brivitra.patientengagement.core.mychartweb.Parameter
import epic.mychart.android.library.api.enums.WPAPIActivityIdentifier
import epic.mychart.android.library.api.interfaces.IWPDeepLink
import epic.mychart.android.library.springboard.BaseFeatureType
import java.io.Serializable
import java.util.EnumMap
import java.util.EnumSet

/**
 * A deep link to carry out: its URL ("scheme://feature?query", or a web link whose last path segment is the
 * feature), the values handed along with it and how it is to be carried out.
 */
class DeepLinkRequest(url: String?) : IDeepLink, IWPDeepLink {
    /**
     * A null URL becomes an empty link, so getUrl never returns null.
     */
    private var link: String = url ?: ""
    /**
     * Captured once, so later addQueryParameter calls change the link but never the source link.
     */
    private val sourceUrl: String = link

    /** The values handed along with the link (the same map as [getDeepLinkParams]). */
    val params: MutableMap<DeepLinkParam, Serializable> = EnumMap(DeepLinkParam::class.java)
    /**
     * The same live set is returned by getOptions and by getDeepLinkOptions.
     */
    private val optionSet: MutableSet<DeepLinkOption> = EnumSet.noneOf(DeepLinkOption::class.java)

    /**
     * A copy: later changes to either link leave the other as it is.
     */
    constructor(other: DeepLinkRequest) : this(other.link, other.params, other.optionSet)

    /**
     * Null values and null options are dropped. A non-null value that is not Serializable throws a
     * ClassCastException.
     */
    constructor(url: String?, params: Map<DeepLinkParam, *>?, options: Set<DeepLinkOption?>?) : this(url) {
        params?.forEach { (key, value) -> if (value != null) this.params[key] = value as Serializable }
        options?.filterNotNullTo(optionSet)
    }

    /**
     * Includes every query parameter added since the link was created.
     */
    override fun getUrl(): String = link

    /**
     * This is the live map, so a caller's changes show up in this link.
     */
    override fun getDeepLinkParams(): MutableMap<DeepLinkParam, Serializable> = params

    override fun getDeepLinkOptions(): MutableSet<DeepLinkOption> = optionSet

    override fun getOptions(): MutableSet<DeepLinkOption> = optionSet

    override fun getApiActivity(): WPAPIActivityIdentifier = WPAPIActivityIdentifier.forFeature(feature)

    override fun addParams(params: Map<DeepLinkParam, Serializable?>) {
        // Null values are skipped, and an existing key is overwritten.
        params.forEach { (key, value) -> if (value != null) this.params[key] = value }
    }

    override fun setOptions(options: Set<DeepLinkOption>) {
        // Replaces the options rather than adding to them; addOptions adds.
        optionSet.clear()
        optionSet.addAll(options)
    }

    fun addOptions(added: Set<DeepLinkOption>) {
        optionSet.addAll(added)
    }

    /**
     * @return the link as it first came, before query parameters were added
     */
    fun getSourceLink(): IDeepLink = DeepLinkRequest(sourceUrl)

    /** The feature part of the URL: the host of an app link, the last path segment of a web link. */
    val feature: String?
        get() {
            val uri = Uri.parse(link)
            val scheme = uri.scheme ?: return null
            return if (scheme.equals("http", true) || scheme.equals("https", true)) uri.lastPathSegment else uri.host
        }

    /**
     * @return true when the URL names a feature, or the link waits for its URL from its loader (a push notification's
     * details)
     */
    fun isValid(): Boolean = hasFeature() || awaitsLoader()

    fun getFeatureType(): BaseFeatureType = DeepLinkRouter.getFeatureType(this)

    /**
     * A link with no feature is never reported as unsupported here.
     */
    fun isFeatureUnsupported(): Boolean = hasFeature() && getFeatureType() == BaseFeatureType.UNSUPPORTED

    /**
     * @return true for a link from outside the app to a feature only the app's own pages may open
     */
    fun isExternalLinkUnsupported(): Boolean =
        optionSet.contains(DeepLinkOption.ExternalDeepLink) && DeepLinkRouter.isInternalOnly(getFeatureType())

    /**
     * @return true when the link asks for data from the server but carries no loader of its own
     */
    fun needsDataRetrieval(): Boolean =
        optionSet.contains(DeepLinkOption.RetrieveExtraDataFromServer) && params[DeepLinkParam.DataLoader] !is IDeepLinkLoader

    /**
     * Both a null feature and an empty one count as having none.
     */
    private fun hasFeature(): Boolean = !feature.isNullOrEmpty()

    /**
     * The counterpart of needsDataRetrieval: with the option set, exactly one of the two is true.
     */
    private fun awaitsLoader(): Boolean =
        optionSet.contains(DeepLinkOption.RetrieveExtraDataFromServer) && params[DeepLinkParam.DataLoader] is IDeepLinkLoader

    /**
     * @return the organization the link is for: its OrgId param, else its "orgId" query parameter
     */
    fun getOrgId(): String? = getParam(DeepLinkParam.OrgId)

    /**
     * @return the account id of the patient the link is for: its WprId param, else its "wprId" query parameter
     */
    fun getPatientAccountId(): String? = getParam(DeepLinkParam.WprId)

    /**
     * @return the "identifier" query parameter: the patient the link is for, when it names no account id
     */
    fun getPatientIdentifier(): String? = getQueryParameterMap()["identifier"]?.toString()

    /** True when the link asks not to be given a default organization ("skipOrgLookup=true"). */
    val skipOrgLookup: Boolean
        get() = "true".equals(Uri.parse(link).getQueryParameter("skipOrgLookup"), true)

    /**
     * @return the query parameters (the first value of each) for the login screen the link waits for
     */
    fun getLoginParams(): Map<String, String> = getQueryParameterMap().mapValues { it.value.toString() }

    /**
     * @return the query parameters by name, the first value of each
     */
    fun getQueryParameterMap(): Map<String, Any?> {
        // A LinkedHashMap keeps the query's order. For a repeated name the first value wins:
        // "?a=1&a=2" gives a=1.
        val map = LinkedHashMap<String, Any?>()
        for (parameter in getParameterList()) {
            if (!map.containsKey(parameter.name)) {
                map[parameter.name] = parameter.value
            }
        }
        return map
    }

    /**
     * @return all query parameters in their order
     */
    fun getParameterList(): ArrayList<Parameter> {
        val list = ArrayList<Parameter>()
        val uri = Uri.parse(link)
        // An opaque URI (e.g. "mailto:x") throws on query access, so it yields no parameters.
        if (!uri.isHierarchical) {
            return list
        }
        // Names come in order of their first appearance, with each name's values kept together:
        // "?a=1&b=2&a=3" gives a=1, a=3, b=2.
        for (name in uri.queryParameterNames) {
            for (value in uri.getQueryParameters(name)) {
                list.add(Parameter(name, value))
            }
        }
        return list
    }

    /**
     * @return true when [other] (a menu entry's link) contains this link's URL
     */
    fun matchesUrl(other: String?, ignoreCase: Boolean): Boolean = other?.contains(link, ignoreCase) == true

    /**
     * Adds a query parameter to the URL; with [removeHtmlEscapes] the value's HTML escapes ("&amp;amp;") are
     * turned back into the characters first.
     */
    fun addQueryParameter(name: String, value: String?, removeHtmlEscapes: Boolean) {
        // fromHtml also drops any markup in the value, e.g. "a&amp;b" becomes "a&b".
        val plain = if (removeHtmlEscapes && value != null) HtmlCompat.fromHtml(value, HtmlCompat.FROM_HTML_MODE_LEGACY).toString() else value
        // The builder percent-encodes the name and the value, e.g. "a b" becomes "a%20b".
        link = Uri.parse(link).buildUpon().appendQueryParameter(name, plain).build().toString()
    }

    /**
     * A value in the params map wins over one in the URL's query.
     */
    private fun getParam(key: DeepLinkParam): String? =
        (params[key] ?: DeepLinkRouter.parseDeepLinkParams(link)[key])?.toString()

    companion object {
        fun fromUrl(url: String?, params: Map<DeepLinkParam, Serializable?>?, options: Set<DeepLinkOption?>?): DeepLinkRequest =
            DeepLinkRequest(url, params, options)

        @JvmStatic
        fun fromWPDeepLink(link: IWPDeepLink): DeepLinkRequest = link as? DeepLinkRequest ?: DeepLinkRequest(link.url, null, link.options)

        /** Makes a request from another link. */
        fun fromDeepLink(link: IDeepLink): DeepLinkRequest = DeepLinkRequest(link.url, link.deepLinkParams, link.deepLinkOptions)
    }
}
