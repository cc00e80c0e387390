/*
 * Shows a web document in the space above a fixed pair of native buttons, with a spinner over it
 * while loading. The composable remembers a loading flag that starts true and hands the same state
 * object through createWebView to DocumentWebViewClient. The spinner is drawn only while that flag
 * is true, so the document's load state decides when it goes away. The primary button runs
 * onAction and the secondary button runs onReturn.
 */
package com.brivitra.patientengagement.onboarding.ui

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.view.View
import android.webkit.WebView

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import com.brivitra.patientengagement.core.ui.buttons.CoreButton
import com.brivitra.patientengagement.core.ui.buttons.CoreButtonSet
import com.brivitra.patientengagement.core.utilities.LocaleUtil
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils
import com.brivitra.patientengagement.onboarding.R

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun ActionableDocumentScreen(
    uri: Uri,
    @StringRes primaryLabelRes: Int,
    onAction: () -> Unit,
    onReturn: () -> Unit
) {
    // Starting at true shows the spinner from the first frame. remember keeps this one instance
    // across recompositions, and it is the instance the web client holds, so a change made from
    // the client recomposes this screen.
    val isLoadingState = remember { mutableStateOf(true) }

    SystemBarsUtils.ConfigureSystemBars()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding(),
        verticalArrangement = Arrangement.Bottom,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The weight gives the web area all the height the button set does not use.
        Box(modifier = Modifier.weight(1f, fill = true)) {
            // The factory runs only when the view is created and there is no update block, so a
            // different uri passed in a later recomposition is not loaded into the existing
            // WebView.
            AndroidView(
                factory = { context ->
                    createWebView(
                        uri = uri,
                        isLoadingState = isLoadingState,
                        context = context
                    )
                }
            )

            // Inside the Box the spinner is drawn after the WebView, so it sits centred on top of
            // the document.
            if (isLoadingState.value) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .size(64.dp)
                        .align(Alignment.Center)
                )
            }
        }

        // Both buttons are built once in this factory, so their labels and click handlers are the
        // ones captured when the view was first created.
        AndroidView(
            factory = { context ->
                CoreButtonSet(context).apply {
                    forceVerticalOrientation = true
                    equalWidth = true

                    addView(
                        CoreButton(context).apply {
                            type = CoreButton.ButtonType.STANDARD
                            // The label resource comes from the caller and is resolved through the
                            // view's context when the view is created.
                            text = context.getString(primaryLabelRes)
                            priority = ButtonPriority.PRIMARY
                            tone = ButtonTone.POSITIVE
                            setOnClickListener {
                                onAction()
                            }
                        }
                    )

                    addView(
                        CoreButton(context).apply {
                            type = CoreButton.ButtonType.STANDARD
                            text = context.getString(R.string.wp_onboarding_return_button)
                            priority = ButtonPriority.SECONDARY
                            tone = ButtonTone.NEUTRAL
                            setOnClickListener {
                                onReturn()
                            }
                        }
                    )
                }
            },
            modifier = Modifier
                .height(IntrinsicSize.Min)
                .fillMaxWidth()
                .padding(vertical = 8.dp)
                .padding(horizontal = 16.dp)
        )
    }
}

/**
 * Builds the WebView, attaches the client that shares the loading flag, and starts loading at
 * once.
 */
private fun createWebView(
    uri: Uri,
    isLoadingState: MutableState<Boolean>,
    context: Context
): WebView {
    return WebView(context).apply {
        // The WebView cannot take focus, which leaves focus to the buttons below.
        focusable = View.NOT_FOCUSABLE

        // JavaScript and DOM storage are both enabled so that pages which need them can render.
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true

        webViewClient = DocumentWebViewClient(isLoadingState)

        // Request the document in the app's current language.
        val acceptLanguage = listOf(
            LocaleUtil.getCurrentLocale().getLocaleCode(),
            LocaleUtil.getCurrentLocale().locale.language
        ).joinToString(", ")
        // The header lists the full locale code first, then the bare language as a fallback. For
        // example, "en-US" and "en" become "en-US, en". Only this first request carries the
        // header.
        loadUrl(uri.toString(), mapOf("Accept-Language" to acceptLanguage))
    }
}
