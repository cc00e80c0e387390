package com.brivitra.patientengagement.core.deeplink;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * A link into a feature of the app, with its parameters and options.
 */
public interface IDeepLink extends Serializable {
    String getUrl();

    Map<DeepLinkParam, Serializable> getDeepLinkParams();

    Set<DeepLinkOption> getDeepLinkOptions();
}
