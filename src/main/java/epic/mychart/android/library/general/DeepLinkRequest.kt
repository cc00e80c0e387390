package epic.mychart.android.library.general;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;

import com.brivitra.patientengagement.core.deeplink.DeepLinkOption;
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.deeplink.IDeepLinkLoader;
import com.brivitra.patientengagement.core.mychartweb.Parameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import epic.mychart.android.library.api.enums.WPAPIActivityIdentifier;
import epic.mychart.android.library.api.interfaces.IWPDeepLink;
import epic.mychart.android.library.springboard.BaseFeatureType;

/**
 * A deep link to carry out: its URL ("scheme://feature?query", or a web link whose last path segment is the
 * feature), the values handed along with it and how it is to be carried out.
 */
public class DeepLinkRequest implements IDeepLink, IWPDeepLink {
    private String url;
    private final String sourceUrl;
    private final Map<DeepLinkParam, Serializable> params = new EnumMap<>(DeepLinkParam.class);
    private final Set<DeepLinkOption> options = EnumSet.noneOf(DeepLinkOption.class);

    public DeepLinkRequest(@Nullable String url) {
        this.url = url == null ? "" : url;
        this.sourceUrl = this.url;
    }

    /**
     * A copy: later changes to either link leave the other as it is.
     */
    public DeepLinkRequest(DeepLinkRequest other) {
        this(other.url, other.params, other.options);
    }

    public DeepLinkRequest(@Nullable String url, @Nullable Map<DeepLinkParam, ?> params, @Nullable Set<DeepLinkOption> options) {
        this(url);
        if (params != null) {
            for (Map.Entry<DeepLinkParam, ?> param : params.entrySet()) {
                if (param.getKey() != null && param.getValue() != null) {
                    this.params.put(param.getKey(), (Serializable) param.getValue());
                }
            }
        }
        if (options != null) {
            for (DeepLinkOption option : options) {
                if (option != null) {
                    this.options.add(option);
                }
            }
        }
    }

    public static DeepLinkRequest fromUrl(@Nullable String url, @Nullable Map<DeepLinkParam, ? extends Serializable> params, @Nullable Set<DeepLinkOption> options) {
        return new DeepLinkRequest(url, params, options);
    }

    public static DeepLinkRequest fromWPDeepLink(IWPDeepLink link) {
        return link instanceof DeepLinkRequest ? (DeepLinkRequest) link : new DeepLinkRequest(link.getUrl(), null, link.getOptions());
    }

    /**
     * Makes requests from other links (Kotlin callers reach it as {@code DeepLinkRequest.Companion}).
     */
    public static final class Companion {
        private Companion() {
        }

        public static DeepLinkRequest fromDeepLink(IDeepLink link) {
            return new DeepLinkRequest(link.getUrl(), link.getDeepLinkParams(), link.getDeepLinkOptions());
        }
    }

    @NonNull
    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public Map<DeepLinkParam, Serializable> getDeepLinkParams() {
        return params;
    }

    /**
     * @return the values handed along with the link (the same map as {@link #getDeepLinkParams()})
     */
    public Map<DeepLinkParam, Serializable> getParams() {
        return params;
    }

    @Override
    public Set<DeepLinkOption> getDeepLinkOptions() {
        return options;
    }

    @Override
    public Set<DeepLinkOption> getOptions() {
        return options;
    }

    @Override
    public WPAPIActivityIdentifier getApiActivity() {
        return WPAPIActivityIdentifier.forFeature(getFeature());
    }

    @Override
    public void addParams(Map<DeepLinkParam, ? extends Serializable> added) {
        for (Map.Entry<DeepLinkParam, ? extends Serializable> param : added.entrySet()) {
            if (param.getValue() != null) {
                params.put(param.getKey(), param.getValue());
            }
        }
    }

    @Override
    public void setOptions(Set<DeepLinkOption> replaced) {
        options.clear();
        options.addAll(replaced);
    }

    public void addOptions(Set<DeepLinkOption> added) {
        options.addAll(added);
    }

    /**
     * @return the link as it first came, before query parameters were added
     */
    public IDeepLink getSourceLink() {
        return new DeepLinkRequest(sourceUrl);
    }

    /**
     * @return the feature part of the URL: the host of an app link, the last path segment of a web link
     */
    @Nullable
    public String getFeature() {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme == null) {
            return null;
        }
        if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
            return uri.getLastPathSegment();
        }
        return uri.getHost();
    }

    /**
     * @return true when the URL names a feature, or the link waits for its URL from its loader (a push notification's
     * details)
     */
    public boolean isValid() {
        return hasFeature() || awaitsLoader();
    }

    public BaseFeatureType getFeatureType() {
        return DeepLinkRouter.getFeatureType(this);
    }

    public boolean isFeatureUnsupported() {
        return hasFeature() && getFeatureType() == BaseFeatureType.UNSUPPORTED;
    }

    /**
     * @return true for a link from outside the app to a feature only the app's own pages may open
     */
    public boolean isExternalLinkUnsupported() {
        return options.contains(DeepLinkOption.ExternalDeepLink) && DeepLinkRouter.isInternalOnly(getFeatureType());
    }

    /**
     * @return true when the link asks for data from the server but carries no loader of its own
     */
    public boolean needsDataRetrieval() {
        return options.contains(DeepLinkOption.RetrieveExtraDataFromServer) && !(params.get(DeepLinkParam.DataLoader) instanceof IDeepLinkLoader);
    }

    private boolean hasFeature() {
        String feature = getFeature();
        return feature != null && !feature.isEmpty();
    }

    private boolean awaitsLoader() {
        return options.contains(DeepLinkOption.RetrieveExtraDataFromServer) && params.get(DeepLinkParam.DataLoader) instanceof IDeepLinkLoader;
    }

    /**
     * @return the organization the link is for: its OrgId param, else its "orgId" query parameter
     */
    @Nullable
    public String getOrgId() {
        return getParam(DeepLinkParam.OrgId);
    }

    /**
     * @return the account id of the patient the link is for: its WprId param, else its "wprId" query parameter
     */
    @Nullable
    public String getPatientAccountId() {
        return getParam(DeepLinkParam.WprId);
    }

    /**
     * @return the "identifier" query parameter: the patient the link is for, when it names no account id
     */
    @Nullable
    public String getPatientIdentifier() {
        Object identifier = getQueryParameterMap().get("identifier");
        return identifier == null ? null : identifier.toString();
    }

    /**
     * @return true when the link asks not to be given a default organization ("skipOrgLookup=true")
     */
    public boolean getSkipOrgLookup() {
        return "true".equalsIgnoreCase(Uri.parse(url).getQueryParameter("skipOrgLookup"));
    }

    /**
     * @return the query parameters (the first value of each) for the login screen the link waits for
     */
    public Map<String, String> getLoginParams() {
        Map<String, String> loginParams = new LinkedHashMap<>();
        for (Map.Entry<String, Object> parameter : getQueryParameterMap().entrySet()) {
            loginParams.put(parameter.getKey(), String.valueOf(parameter.getValue()));
        }
        return loginParams;
    }

    /**
     * @return the query parameters by name, the first value of each
     */
    public Map<String, Object> getQueryParameterMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Parameter parameter : getParameterList()) {
            if (!map.containsKey(parameter.getName())) {
                map.put(parameter.getName(), parameter.getValue());
            }
        }
        return map;
    }

    /**
     * @return all query parameters in their order
     */
    public ArrayList<Parameter> getParameterList() {
        ArrayList<Parameter> list = new ArrayList<>();
        Uri uri = Uri.parse(url);
        if (!uri.isHierarchical()) {
            return list;
        }
        for (String name : uri.getQueryParameterNames()) {
            List<String> values = uri.getQueryParameters(name);
            for (String value : values) {
                list.add(new Parameter(name, value));
            }
        }
        return list;
    }

    /**
     * @return true when {@code other} (a menu entry's link) contains this link's URL
     */
    public boolean matchesUrl(@Nullable String other, boolean ignoreCase) {
        if (other == null) {
            return false;
        }
        return ignoreCase ? other.toLowerCase(Locale.US).contains(url.toLowerCase(Locale.US)) : other.contains(url);
    }

    /**
     * Adds a query parameter to the URL; with {@code removeHtmlEscapes} the value's HTML escapes ("&amp;amp;") are
     * turned back into the characters first.
     */
    public void addQueryParameter(String name, String value, boolean removeHtmlEscapes) {
        String plain = removeHtmlEscapes && value != null ? HtmlCompat.fromHtml(value, HtmlCompat.FROM_HTML_MODE_LEGACY).toString() : value;
        url = Uri.parse(url).buildUpon().appendQueryParameter(name, plain).build().toString();
    }

    @Nullable
    private String getParam(DeepLinkParam key) {
        Serializable value = params.get(key);
        if (value == null) {
            value = DeepLinkRouter.parseDeepLinkParams(url).get(key);
        }
        return value == null ? null : value.toString();
    }
}
