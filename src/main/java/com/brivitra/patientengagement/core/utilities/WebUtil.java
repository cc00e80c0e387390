package com.brivitra.patientengagement.core.utilities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;

/**
 * Web addresses: their query parameters, whether they leave the organization's server, and the browser.
 */
public final class WebUtil {
    private WebUtil() {
    }

    /**
     * @return true when {@code url} is on another host than {@code serverUrl} (or there is no server)
     */
    public static boolean isExternalUrl(@Nullable String url, @Nullable String serverUrl) {
        // A missing server or address counts as external, so callers send it to the browser rather
        // than treating it as the organization's own.
        if (serverUrl == null || url == null) {
            return true;
        }
        // A relative address or one without a scheme has no host, and so counts as external.
        String host = Uri.parse(url).getHost();
        // Only hosts are compared, ignoring case; the scheme and port are not, so the same host on
        // another port is internal.
        return host == null || !host.equalsIgnoreCase(Uri.parse(serverUrl).getHost());
    }

    /**
     * Opens the address in the device's browser; nothing happens when no app can show it.
     */
    public static void openUrlInBrowser(@Nullable Activity activity, @Nullable String url) {
        if (activity == null || url == null) {
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignored) {
            // no browser on the device
        }
    }

    /**
     * @return the address with the query parameter added after the ones it has
     */
    public static String addQueryParamToUrl(String url, String name, String value) {
        // An existing parameter of the same name stays, so the address can end up with it twice.
        return Uri.parse(url).buildUpon().appendQueryParameter(name, value).build().toString();
    }

    /**
     * @return the address with the query parameter set to {@code value}: replaced where it is, else added
     */
    public static String updateQueryParameter(String url, String name, String value) {
        Uri uri = Uri.parse(url);
        // The query is rebuilt in its original order; the first place `name` appears gets the
        // single new value, and its later values are dropped. For example, a=1&b=2&a=3 with a set
        // to 9 gives a=9&b=2.
        Uri.Builder builder = uri.buildUpon().clearQuery();
        boolean replaced = false;
        for (String key : uri.getQueryParameterNames()) {
            if (key.equals(name)) {
                if (!replaced) {
                    builder.appendQueryParameter(name, value);
                    replaced = true;
                }
            } else {
                for (String old : uri.getQueryParameters(key)) {
                    builder.appendQueryParameter(key, old);
                }
            }
        }
        // When the address does not have the parameter, it goes at the end.
        if (!replaced) {
            builder.appendQueryParameter(name, value);
        }
        return builder.build().toString();
    }
}
