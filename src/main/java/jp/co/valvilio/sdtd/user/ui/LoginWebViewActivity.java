/*
 * Runs a sign-in flow in an embedded WebView and hands an authorization code back to the calling
 * activity. onCreate reads an alias and optional title from the launching intent, loads the login
 * URL for that alias, and lets the WebViewClient judge every navigation. A URL starting with the
 * alias's redirect URL finishes the activity with the code, https pages on the auth domain stay in
 * the view, and anything else is passed to an ACTION_VIEW intent. A load error swaps the WebView
 * for an error view whose refresh button calls retryLoad, and IntentBuilder writes the extras that
 * onCreate reads.
 */
package jp.co.valvilio.sdtd.user.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import jp.co.valvilio.pointpartner.partnersdk.R;


import auth.AuthUrls;

public class LoginWebViewActivity extends AppCompatActivity {

    private WebView webView;
    private View progressView;
    private View errorView;

    private String authAlias;

    public LoginWebViewActivity() {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rpcsdk_login_webview_activity);

        // fetch views
        webView = findViewById(R.id.user__webview);
        progressView = findViewById(R.id.user__webview_progress);
        errorView = findViewById(R.id.user__webview_error);
        findViewById(R.id.user__btn_webview_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                retryLoad(LoginWebViewActivity.this);
            }
        });

        // May be null when the extra is absent; it is passed unchanged to both the login and
        // redirect URL lookups.
        authAlias = getIntent().getStringExtra(EXTRA_AUTH_ALIAS);

        setSupportActionBar((Toolbar) findViewById(R.id.user__webview_toolbar));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            if (getIntent().hasExtra(EXTRA_TITLE)) {
                actionBar.setTitle(getIntent().getStringExtra(EXTRA_TITLE));
            }
        }

        // setup the webView behavior
        WebSettings settings = webView.getSettings();
        settings.setSavePassword(false);
        settings.setJavaScriptEnabled(true);
        // Every page of the flow is fetched fresh, while accepted cookies keep the session across
        // pages.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        CookieManager.getInstance().setAcceptCookie(true);

        webView.setWebViewClient(new WebViewClient() {
            // Belongs to this client instance and is never reset, so once the forwarding page is
            // seen, any later result reports register=true.
            private boolean register = false;

            @Override
            public final void onFormResubmission(WebView view, Message dontResend, Message resend) {
                // Form posts are resent without asking, so a reload of a posted page, such as
                // retryLoad's, repeats the post silently.
                resend.sendToTarget();
            }

            @Override
            public final void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Only an exact match counts; the same path with a query string does not set the
                // flag.
                if (url.equals("https://grp03.id.auth.example/rms/nid/locationfwd") ||
                        url.equals("https://stg.grp03.id.auth.example/rms/nid/locationfwd")) {
                    register = true;
                }
            }

            @Override
            public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The WebView is hidden so the error view replaces it until retryLoad shows it
                // again.
                errorView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
            }

            @Override
            public final void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError error) {
                // Defers to the default WebViewClient handling of the certificate error.
                super.onReceivedSslError(webView, sslErrorHandler, error);
            }

            @Override
            public final boolean shouldOverrideUrlLoading(WebView view, String url) {
                final Uri uri = Uri.parse(url);

                // Checked before the domain rule, so the redirect ends the flow even if it lies on
                // the auth domain. For example, the redirect URL followed by "?code=abc" returns
                // RESULT_OK with code "abc", but with no code parameter it returns
                // RESULT_CANCELED.
                if (url.startsWith(AuthUrls.provider.get().getRedirectUrl(authAlias))) {
                    //success rms redirect, extract the code and finish
                    String code = uri.getQueryParameter("code");
                    if (code != null) {
                        Intent intent = new Intent();
                        intent.putExtra("code", code);
                        intent.putExtra("register", register);
                        setResult(RESULT_OK, intent);
                    } else {
                        setResult(RESULT_CANCELED);
                    }
                    finish();
                    return true;
                }

                // Only https pages on the auth domain or its subdomains stay inside the WebView.
                if (uri.getScheme().equals("https") && (uri.getHost().equals("auth.example") || uri.getHost().endsWith(".auth.example"))) {
                    //load the login sites in webview
                    return false;
                }

                //send all other urls through the system intent resolution
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Other links go to the system; this activity stays open behind them. A link no
                // app can open is not loaded either.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
                // True tells the WebView not to load the URL itself.
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            public final void onProgressChanged(WebView webview, int progress) {
                // At 100 the bar slides up by its own height after 200 ms and is then set GONE.
                // Any lower value brings it back only if it was GONE.
                if (progress == 100) {
                    progressView.animate()
                            .translationY(progressView.getHeight() * -1)
                            .setStartDelay(200)
                            .setListener(new AnimatorListenerAdapter() {
                                public final void onAnimationEnd(Animator animator) {
                                    super.onAnimationEnd(animator);
                                    progressView.setVisibility(View.GONE);
                                }
                            });
                } else {
                    if (progressView.getVisibility() == View.GONE) {
                        progressView.setVisibility(View.VISIBLE);
                        // Clearing the listener stops the hide listener from an earlier animation
                        // from hiding the bar again when this show animation ends.
                        progressView.animate()
                                .translationY(0)
                                .setStartDelay(500)
                                .setListener(null);
                    }
                }
            }
        });

        OnBackPressedCallback backCallback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                // Back steps through the WebView's history first and cancels the flow only when
                // there is no page to return to.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backCallback);

        String authUrl = AuthUrls.provider.get().getLoginUrl(authAlias);

        // load the webview
        webView.loadUrl(authUrl);
    }

    /**
     * Resets the views before reloading, so a new error can hide the WebView again; reload
     * requests the current URL once more.
     */
    static void retryLoad(LoginWebViewActivity activity) {
        activity.errorView.setVisibility(View.GONE);
        activity.webView.setVisibility(View.VISIBLE);
        activity.webView.clearView();
        activity.webView.reload();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Finishes without setting a result, so the caller gets the activity's default,
            // RESULT_CANCELED.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keys shared by IntentBuilder.build, which writes them, and onCreate, which reads them.
     */
    public static final String EXTRA_AUTH_ALIAS = "rakuten.intent.extra.AUTH_ALIAS";
    public static final String EXTRA_TITLE = "rpcsdk.intent.extra.TITLE";

    /**
     * Fields that are never set are still written as null extras, so the title key is always
     * present in a built intent.
     */
    public static final class IntentBuilder {

        private String authAlias;
        private String title;

        private final Intent intent;

        public IntentBuilder(Context context) {
            intent = new Intent(context, LoginWebViewActivity.class);
        }

        public final IntentBuilder setJidWebAlias() {
            authAlias = "jid_web";
            return this;
        }

        public final IntentBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Returns the same Intent object on each call, with its extras overwritten from the
         * current fields.
         */
        public final Intent build() {
            intent.putExtra(EXTRA_AUTH_ALIAS, authAlias);
            intent.putExtra(EXTRA_TITLE, title);
            return intent;
        }
    }
}
