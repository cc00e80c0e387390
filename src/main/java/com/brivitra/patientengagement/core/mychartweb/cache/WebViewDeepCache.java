package com.brivitra.patientengagement.core.mychartweb.cache;

import java.util.ArrayList;
import java.util.List;

/**
 * What the web views keep between page loads: which kinds of files, up to what size, and whether at all.
 */
public final class WebViewDeepCache {
    private static final List<WebCachableResource> resources = new ArrayList<>();
    private static long maxSizeBytes;
    private static boolean enabled;

    private WebViewDeepCache() {
    }

    public static void configure(List<WebCachableResource> cachedResources, long maxSize, boolean isEnabled) {
        // Each call replaces the previous setting entirely. addAll copies the elements, so later
        // changes to the caller's list have no effect here.
        resources.clear();
        resources.addAll(cachedResources);
        maxSizeBytes = maxSize;
        enabled = isEnabled;
    }
}
