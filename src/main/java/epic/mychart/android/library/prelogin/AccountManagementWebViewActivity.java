/*
 * Opens an organization's sign-up or account recovery page before login, in a plain web view.
 * makeIntentWithParams picks the address from the WebServer by type, appends any query parameters,
 * and puts the address, the organization name as title and an optional header color into the
 * intent extras. onCreate reads them back to style the action bar and load the page, and the web
 * view's state is saved and restored when the activity is recreated.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.brivitra.patientengagement.core.session.IPETheme;

import java.util.Map;

/**
 * The organization's sign-up and account recovery pages, shown before login in a web view.
 */
public class AccountManagementWebViewActivity extends AppCompatActivity {
    /** Which page of the organization's site is shown. */
    public enum AcctManagementType {
        SignUp,
        UsernameRecovery,
        PasswordRecovery,
        ResetPasswordOnMaxPasswordAttemptsExceeded
    }

    private static final String EXTRA_URL = "AccountManagementWebViewActivity#url";
    private static final String EXTRA_TITLE = "AccountManagementWebViewActivity#title";
    private static final String EXTRA_HEADER_COLOR = "AccountManagementWebViewActivity#headerColor";

    private WebView mWebView;

    public static Intent makeIntent(Context context, WebServer webServer, AcctManagementType type, @Nullable IPETheme theme) {
        return makeIntentWithParams(context, webServer, type, theme, null);
    }

    /**
     * @param queryParams added to the page's address
     */
    public static Intent makeIntentWithParams(Context context, WebServer webServer, AcctManagementType type, @Nullable IPETheme theme,
                                              @Nullable Map<?, ?> queryParams) {
        // PasswordRecovery and ResetPasswordOnMaxPasswordAttemptsExceeded both fall to the last
        // branch, so both open the password recovery address.
        String url = type == AcctManagementType.SignUp ? webServer.getSignUpUrl()
                : type == AcctManagementType.UsernameRecovery ? webServer.getUsernameRecoveryUrl() : webServer.getPasswordRecoveryUrl();
        Uri.Builder uri = Uri.parse(url).buildUpon();
        if (queryParams != null) {
            for (Map.Entry<?, ?> param : queryParams.entrySet()) {
                // Keys and values go through String.valueOf and are encoded by the builder. The
                // map {lang=en} adds lang=en to the query, after any query the address already
                // has.
                uri.appendQueryParameter(String.valueOf(param.getKey()), String.valueOf(param.getValue()));
            }
        }
        Intent intent = new Intent(context, AccountManagementWebViewActivity.class);
        intent.putExtra(EXTRA_URL, uri.build().toString());
        intent.putExtra(EXTRA_TITLE, webServer.getOrganizationName());
        if (theme != null) {
            // The color is resolved here, where the theme is at hand, so the activity only needs
            // an int. Without a theme the extra is absent, and the action bar keeps its default.
            intent.putExtra(EXTRA_HEADER_COLOR, theme.getBrandedColor(context, IPETheme.BrandedColor.HEADER_BACKGROUND_COLOR));
        }
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        if (getSupportActionBar() != null && getIntent().hasExtra(EXTRA_HEADER_COLOR)) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getIntent().getIntExtra(EXTRA_HEADER_COLOR, 0)));
        }
        WebView webView = new WebView(this);
        mWebView = webView;
        // A bare WebViewClient keeps the pages the site links to inside this web view instead of
        // handing them to a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        // Only a fresh start loads the address. After recreation, the saved state brings back the
        // page and its history instead.
        if (savedInstanceState == null) {
            webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
        } else {
            webView.restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mWebView != null) {
            mWebView.saveState(outState);
        }
    }
}
