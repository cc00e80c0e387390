package com.brivitra.patientengagement.onboarding.ui

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

/**
 * Clears [isLoading] once the document page has loaded or its main page failed to load.
 */
class DocumentWebViewClient(private val isLoading: MutableState<Boolean>) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        isLoading.value = false
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // A failed image or script keeps the spinner; only the main page's failure clears it.
        if (request?.isForMainFrame == true) {
            isLoading.value = false
        }
    }
}
