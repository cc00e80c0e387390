package com.brivitra.patientengagement.core.mychartweb

import android.content.Context
import android.webkit.WebView

/**
 * Helpers for the app's web views.
 */
object WebViewUtil {
    /** Drops the pages the web views keep, so that the next load asks the server again. */
    @JvmStatic
    fun clearCache(context: Context) {
        // The WebView cache is shared by the whole app, so clearing it through a throwaway view
        // clears it for all views. The view is destroyed right away.
        WebView(context).apply {
            clearCache(true)
            destroy()
        }
    }
}
