/*
 * Shows an in-app message whose HTML comes from the launching intent in a WebView, and reports
 * taps on it. setInappMessageWebViewSettings loads the "inapp_html" extra and enables JavaScript,
 * wide viewport and geolocation. It then installs a client so that any navigation the page starts
 * is routed through AppboxInappMessageWebViewClient, after which the activity finishes. For URLs
 * with the "inapp-message" scheme, handleInappUri splits the query into event names, a button id,
 * an action URL and free parameters, and sends them as a click event together with the condition,
 * message and delivery ids from the intent. The URL host then picks between doing nothing
 * ("close"), opening settings ("setting") or handing the action URL to onInappMessageTapAction
 * ("action").
 */
package jp.quavalor.appbox.marketing.sdk.baseui;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.quavalor.appbox.core.sdk.model.AppboxEventItem;
import jp.quavalor.appbox.core.sdk.tracking.AppboxTrackEventMarketing;
import jp.quavalor.appbox.marketing.sdk.common.AppboxMarketingDialogHelper;
import jp.quavalor.appbox.marketing.sdk.manager.SegmentHelper;

public class AppboxBaseInappMessageViewActivity extends AppboxActivity {

    /**
     * インアップ用WebViewクライアント。
     */
    protected class AppboxInappMessageWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            super.shouldOverrideUrlLoading(view, url);
            
            final Uri uri = Uri.parse(url);
            // Tracking runs before the host is checked, so a click is recorded for every
            // inapp-message host, "close" included; for any other scheme nothing is tracked and
            // actionUrl is null.
            final String actionUrl = handleInappUri(uri);
            final String host = uri.getHost();

            // Hosts other than these three fall through with no action, though their click was
            // already tracked above.
            if ("close".equals(host)) {
                // 何もしない
                
            } else if ("setting".equals(host)) {
                // 通知設定
                SegmentHelper.openSettings(AppboxBaseInappMessageViewActivity.this);
                
            } else if ("action".equals(host)) {
                // アクション実行
                onInappMessageTapAction(actionUrl);
            }
            // The default result is returned here, but the client installed in
            // setInappMessageWebViewSettings ignores it and returns true itself.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes the launching intent through onNewIntent, so an override of that method also
        // handles the first launch.
        onNewIntent(getIntent());
    }

    /**
     * インアッブメッセージがタップされた時のアクションを処理します。
     * @param actionUrl アクションを実行しているアクションURL
     */
    @SuppressWarnings({"EmptyMethod"})
    protected void onInappMessageTapAction(String actionUrl) {
        // 空実装
    }
    
    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"}) protected WebView setInappMessageWebViewSettings(WebView webView) {
        webView.setVisibility(View.VISIBLE);
        // ARGB with zero alpha makes the WebView fully transparent, so whatever the layout draws
        // behind it shows through.
        webView.setBackgroundColor(0x00000000);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        final String html = getIntent().getStringExtra("inapp_html");
        // The HTML is loaded from a string with no base URL or history URL and is decoded as
        // UTF-8.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

        // javascriptを使用可能にする
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // Geolocation requests only get an answer through the chrome client set below, which
        // handles the permission prompt.
        webSettings.setGeolocationEnabled(true);

        // 位置情報の利用はページの origin ごとにユーザーに確認する
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                super.onGeolocationPermissionsShowPrompt(origin, callback);
                AppboxMarketingDialogHelper.showGeolocationPrompt(AppboxBaseInappMessageViewActivity.this, origin, callback);
            }
        });

        // The parent's logic tracks the tap and acts on the host first; then the activity finishes
        // and true stops the WebView from loading the URL, so any link on the page ends the
        // message.
        webView.setWebViewClient(new AppboxInappMessageWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                super.shouldOverrideUrlLoading(view, url);
                finish();
                return true;
            }
        });
        return webView;
    }

    private String handleInappUri(android.net.Uri uri) {
        final String INAPP_MESSAGE = "inapp-message";
        if (!INAPP_MESSAGE.equals(uri.getScheme())) {
            return null;
        }

        final ArrayList<String> eventNames = new ArrayList<String>();
        final List<AppboxEventItem> paramList = new ArrayList<AppboxEventItem>();
        String buttonId = "";
        String actionUrl = "";
        // getQueryParameterNames yields each name once, and getQueryParameter returns the first
        // value of a repeated key.
        for (String paramKey : uri.getQueryParameterNames()) {
            final String value = uri.getQueryParameter(paramKey);

            if ("event_name".equals(paramKey)) {
                if (value != null) {
                    // A limit of 0 drops trailing empty strings, so "a,b," gives [a, b], while
                    // "a,,b" keeps an empty middle entry.
                    Collections.addAll(eventNames, value.split(",", 0));
                }
            } else if ("url".equals(paramKey)) {
                actionUrl = value;
            } else if ("button_id".equals(paramKey)) {
                buttonId = value;
            } else {
                // Every key other than the three reserved ones is sent as a plain event parameter.
                paramList.add(new AppboxEventItem(paramKey, value));
            }
        }

        // These extras are passed as they are; any that the launching intent lacks arrive as null.
        final String conditionId = getIntent().getStringExtra("condition_id");
        final String messageId = getIntent().getStringExtra("message_id");
        final String deliveryId = getIntent().getStringExtra("delivery_id");
        AppboxTrackEventMarketing.inappClick(getApplicationContext(), conditionId, messageId, deliveryId,
                buttonId, paramList, eventNames);
        return actionUrl;
    }
}
