package com.brivitra.patientengagement.core.deeplink;

import java.io.Serializable;
import java.net.URI;
import java.util.Map;
import java.util.Set;

/**
 * A link into a feature of the app, with its parameters and options.
 */
public interface IDeepLink extends Serializable {
    String getUrl();

    Map<DeepLinkParam, Serializable> getDeepLinkParams();

    Set<DeepLinkOption> getDeepLinkOptions();

    void addParams(Map<DeepLinkParam, ? extends Serializable> params);

    void setOptions(Set<DeepLinkOption> options);

    /**
     * @return {@code url} resolved against this link's URL: as it is when it is absolute or this link has no URL,
     * this link's URL when it is empty
     */
    default String resolveUrl(String url) {
        String base = getUrl();
        // A null or empty base returns url unchanged, even null.
        if (base == null || base.isEmpty()) {
            return url;
        }
        return url == null || url.isEmpty() ? base : URI.create(base).resolve(url).toString();
    }
}
