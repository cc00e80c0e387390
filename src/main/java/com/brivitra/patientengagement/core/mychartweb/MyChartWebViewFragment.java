/*
 * Shows a server page in a WebView that onCreateView builds with JavaScript and DOM storage on,
 * and that onViewCreated fills through reloadContent. Every setting lives in the fragment's
 * arguments, written by newInstance and putFragmentArgs. A fragment the system recreates can
 * therefore rebuild its manager by reflection from the stored class and the manager's getArgs
 * bundle. Links with http or https stay in the view; any other scheme is parsed by the deep-link
 * component and handed to the manager. The manager also hears each finished page and, between
 * onStart and onStop, the broadcasts it names, and onDestroy may refresh alerts and the home feed.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.os.BundleCompat;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.util.ComponentAPIUtilKt;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;

import java.util.Collections;

/**
 * One of the organization's web pages in a web view. The page's address comes from the server for the
 * {@link MyChartWebArgs} (a one-time web session URL), or is given directly. Links the page opens that are
 * not web links go to the deep-link engine through the fragment's {@link MyChartWebViewFragmentManager}.
 */
public class MyChartWebViewFragment extends Fragment {
    /**
     * Each argument key is prefixed with the class name, which keeps it apart from other entries a
     * caller puts in the same bundle.
     */
    private static final String KEY_WEBVIEW_ARGS = "MyChartWebViewFragment.KEY_WEBVIEW_ARGS";
    private static final String KEY_TITLE = "MyChartWebViewFragment.KEY_TITLE";
    private static final String KEY_MANAGER_CLASS = "MyChartWebViewFragment.KEY_MANAGER_CLASS";
    private static final String KEY_MANAGER_ARGS = "MyChartWebViewFragment.KEY_MANAGER_ARGS";
    private static final String KEY_BUTTON_STYLE = "MyChartWebViewFragment.KEY_BUTTON_STYLE";
    private static final String KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED = "MyChartWebViewFragment.KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED";
    private static final String KEY_URL = "MyChartWebViewFragment.KEY_URL";
    private static final String KEY_TOKEN_IN_URL_ALLOWED = "MyChartWebViewFragment.KEY_TOKEN_IN_URL_ALLOWED";
    private static final String KEY_USE_NEW_TOKEN_UPDATE = "MyChartWebViewFragment.KEY_USE_NEW_TOKEN_UPDATE";

    /**
     * The button the host shows to leave the page.
     */
    public enum ButtonStyle {
        /**
         * putFragmentArgs writes the int from getValue, not the constant, so CLOSE is stored as 2.
         */
        NONE(0),
        FINISH_LATER(1),
        CLOSE(2);

        private final int value;

        ButtonStyle(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * WebView hands back the script's result as a JSON-encoded string, so returned text arrives
     * wrapped in quotes.
     */
    public interface OnAsyncActionCompleteListener {
        void onComplete(String result);
    }

    /**
     * Made in onCreateView and null before that, so the methods that call into it check for null
     * first.
     */
    @Nullable
    private WebView webView;
    @Nullable
    private MyChartWebViewFragmentManager webViewManager;
    /**
     * Non-null only between an onStart that found broadcast actions and the following onStop.
     */
    @Nullable
    private BroadcastReceiver broadcastReceiver;

    public static MyChartWebViewFragment newInstance(MyChartWebArgs args, @Nullable MyChartWebViewFragmentManager manager, @Nullable String title,
                                                     ButtonStyle buttonStyle, boolean shouldRefreshAlertsAndHomepageFeed) {
        MyChartWebViewFragment fragment = new MyChartWebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_WEBVIEW_ARGS, args);
        bundle.putString(KEY_TITLE, title);
        bundle.putBoolean(KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED, shouldRefreshAlertsAndHomepageFeed);
        // There is no direct url, and token-in-URL and new-token-update are both on. reloadContent
        // therefore skips the direct and reload-in-place paths and goes to
        // createMyChartUrlWebService.
        putFragmentArgs(bundle, manager, null, buttonStyle, true, true);
        fragment.setArguments(bundle);
        // Keeping the instance means the caller's own manager is used until the fragment is
        // recreated; after that, getWebViewManager builds a copy from the arguments.
        fragment.webViewManager = manager;
        return fragment;
    }

    /**
     * Puts the manager (as its class and args), a direct page address and the button style into a
     * fragment's arguments, and how the page gets its one-time token: in the page's address
     * ({@code isTokenInUrlAllowed}), else in a request header; and on each reload a new one
     * ({@code useNewTokenUpdate}), else the page shown is reloaded as it is.
     */
    public static void putFragmentArgs(Bundle bundle, @Nullable MyChartWebViewFragmentManager manager, @Nullable String url, ButtonStyle buttonStyle,
                                       boolean isTokenInUrlAllowed, boolean useNewTokenUpdate) {
        // A null manager is written as the base class with its empty args, so the bundle always
        // names a class.
        MyChartWebViewFragmentManager m = manager != null ? manager : new MyChartWebViewFragmentManager();
        // A Class is Serializable, which lets the manager's type travel in the bundle; its state
        // travels separately as getArgs.
        bundle.putSerializable(KEY_MANAGER_CLASS, m.getClass());
        bundle.putBundle(KEY_MANAGER_ARGS, m.getArgs());
        bundle.putString(KEY_URL, url);
        bundle.putInt(KEY_BUTTON_STYLE, buttonStyle.getValue());
        bundle.putBoolean(KEY_TOKEN_IN_URL_ALLOWED, isTokenInUrlAllowed);
        bundle.putBoolean(KEY_USE_NEW_TOKEN_UPDATE, useNewTokenUpdate);
    }

    @Nullable
    public MyChartWebViewFragmentManager getWebViewManager() {
        // The manager is rebuilt only when the field is empty, as after recreation, and arguments
        // exist. Otherwise the held manager, or null, is returned.
        if (webViewManager == null && getArguments() != null) {
            Class<?> managerClass = (Class<?>) getArguments().getSerializable(KEY_MANAGER_CLASS);
            try {
                // This needs a no-argument constructor, such as the one SelfArrivalWebDelegate
                // declares.
                webViewManager = managerClass == null ? new MyChartWebViewFragmentManager()
                        : (MyChartWebViewFragmentManager) managerClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // Any reflective failure, such as a constructor that cannot be reached, falls back
                // to the base manager, which has none of a subclass's behavior.
                webViewManager = new MyChartWebViewFragmentManager();
            }
            // The stored args go back through setArgs; for SelfArrivalWebDelegate, that restores
            // its check-in data.
            Bundle managerArgs = getArguments().getBundle(KEY_MANAGER_ARGS);
            if (managerArgs != null) {
                webViewManager.setArgs(managerArgs);
            }
        }
        return webViewManager;
    }

    public void setWebViewManager(@Nullable MyChartWebViewFragmentManager webViewManager) {
        this.webViewManager = webViewManager;
    }

    @Nullable
    public MyChartWebArgs getWebArgs() {
        return getArguments() == null ? null : BundleCompat.getParcelable(getArguments(), KEY_WEBVIEW_ARGS, MyChartWebArgs.class);
    }

    @Nullable
    public WebView getWebView() {
        return webView;
    }

    /**
     * @return the web view that shows the page now (the fragment shows its pages in one)
     */
    @Nullable
    public WebView getCurrentWebView() {
        return webView;
    }

    @Nullable
    public Uri getCurrentUri() {
        // Null before the view exists, and before any page has started, while getUrl is null.
        return webView == null || webView.getUrl() == null ? null : Uri.parse(webView.getUrl());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        webView = new WebView(inflater.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only web schemes load in the view: returning false lets WebView load them
                // itself.
                String scheme = request.getUrl().getScheme();
                if ("http".equals(scheme) || "https".equals(scheme)) {
                    return false;
                }
                // Any other scheme, such as a custom app link, becomes a deep link, and returning
                // true keeps WebView from trying to load it.
                openDeepLink(request.getUrl().toString());
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Routes through the fragment's public onPageFinished so that the manager sees
                // every finished load.
                MyChartWebViewFragment.this.onPageFinished(url);
            }
        });
        return webView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        String title = getArguments() == null ? null : getArguments().getString(KEY_TITLE);
        // The title reaches the screen only when the host activity is an IComponentHost.
        if (title != null && getActivity() instanceof IComponentHost) {
            ((IComponentHost) getActivity()).setTitle(title);
        }
        // Loading waits until here because the WebView made in onCreateView exists now.
        reloadContent();
    }

    @Override
    public void onStart() {
        super.onStart();
        MyChartWebViewFragmentManager manager = getWebViewManager();
        // With no actions, no receiver is made, and onStop finds nothing to unregister.
        if (manager == null || manager.getBroadcastActions().isEmpty()) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        for (String action : manager.getBroadcastActions()) {
            filter.addAction(action);
        }
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                manager.onBroadcastReceived(MyChartWebViewFragment.this, intent.getAction());
            }
        };
        BroadcastManager.registerReceiver(requireContext(), broadcastReceiver, filter);
    }

    @Override
    public void onStop() {
        if (broadcastReceiver != null) {
            // Cleared after unregistering, so the next onStart registers afresh and a repeated
            // onStop does nothing.
            BroadcastManager.unregisterReceiver(requireContext(), broadcastReceiver);
            broadcastReceiver = null;
        }
        super.onStop();
    }

    /**
     * A page opened to refresh the alerts and the home page feed (one where the user pays, checks in...) does so
     * when it closes.
     */
    @Override
    public void onDestroy() {
        Context context = getContext();
        // getContext is null once the fragment is detached, and then nothing is refreshed.
        if (context != null && getArguments() != null && getArguments().getBoolean(KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED)) {
            IApplicationComponentAPI application = ComponentAPIUtilKt.getApplicationComponentAPI();
            if (application != null) {
                // The application context is passed because this fragment's context is going away.
                application.refreshAlerts(context.getApplicationContext());
            }
            IHomePageComponentAPI homePage = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
            if (homePage != null) {
                homePage.notifyFeedInvalidated(context.getApplicationContext());
            }
        }
        super.onDestroy();
    }

    /**
     * Loads the page again: the direct address, the page shown (without a new token update), or a new web
     * session URL (or the page's address and a login token) from the server (a
     * refusal is reported).
     */
    public void reloadContent() {
        // Missing arguments act as an empty bundle, with url null and every flag false. A loaded
        // page then reloads in place; if no page is loaded, there are no web args and nothing else
        // loads.
        Bundle arguments = getArguments() == null ? new Bundle() : getArguments();
        String url = arguments.getString(KEY_URL);
        if (url != null) {
            loadUrl(url);
            return;
        }
        // Reloads in place only when a page is already shown and new-token update is off.
        if (webView != null && webView.getUrl() != null && !arguments.getBoolean(KEY_USE_NEW_TOKEN_UPDATE)) {
            webView.reload();
            return;
        }
        MyChartWebArgs args = getWebArgs();
        // Both server calls share this handler: a refusal shows a toast, but only while the
        // fragment is attached.
        OnWebServiceErrorListener reportRefusal = error -> {
            if (getContext() != null) {
                Toast.makeText(getContext(), R.string.wp_generic_data_cannot_be_loaded_message, Toast.LENGTH_LONG).show();
            }
        };
        // When the token is not allowed in the address, the page address and token arrive together
        // and the token goes in a header.
        if (args != null && !arguments.getBoolean(KEY_TOKEN_IN_URL_ALLOWED)) {
            IWebService<LoginTokenInfo> tokenService = WebSessionWebServiceAPI.createWebService(args, null, false, false);
            if (tokenService != null) {
                tokenService.setOnCompleteListener(info -> {
                    if (webView != null) {
                        // The X-Login-Token header is sent with this one request only; WebView
                        // does not add it to later loads from the page.
                        webView.loadUrl(info.getUrl(), Collections.singletonMap("X-Login-Token", info.getToken()));
                    }
                }).setOnErrorListener(reportRefusal).run();
            }
            // Returns even when no token service was made, so the address-token path is not tried
            // in its place.
            return;
        }
        IWebService<String> service = args == null ? null : WebSessionWebServiceAPI.createMyChartUrlWebService(args);
        if (service != null) {
            // loadUrl ignores a null result, so an empty answer leaves the view as it was.
            service.setOnCompleteListener(this::loadUrl).setOnErrorListener(reportRefusal).run();
        }
    }

    public void evaluateJavascript(String script, @Nullable OnAsyncActionCompleteListener listener) {
        if (webView != null) {
            // A null listener passes a null callback, so the result is dropped; before
            // onCreateView, the call does nothing.
            webView.evaluateJavascript(script, listener == null ? null : listener::onComplete);
        }
    }

    /**
     * Called when the page has loaded.
     */
    public void onPageFinished(@Nullable String url) {
        MyChartWebViewFragmentManager manager = getWebViewManager();
        // With a null url or no manager, the manager hears nothing about this load.
        if (manager != null && url != null) {
            manager.onPageFinished(this, url);
        }
    }

    private void loadUrl(@Nullable String url) {
        if (webView != null && url != null) {
            webView.loadUrl(url);
        }
    }

    private void openDeepLink(String url) {
        IDeepLinkComponentAPI deepLinkAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        MyChartWebViewFragmentManager manager = getWebViewManager();
        // Without the deep-link component or a manager, the link is dropped, and the view has
        // already declined to load it. Organization info is always passed as null.
        if (deepLinkAPI != null && manager != null) {
            manager.handleDeepLink(this, deepLinkAPI.parseDeepLink(url), null);
        }
    }
}
