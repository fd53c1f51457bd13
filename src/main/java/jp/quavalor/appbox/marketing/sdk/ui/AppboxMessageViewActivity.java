/*
 * Shows one message once the base class has loaded it. The title is always shown, the body appears
 * as plain text or as HTML in a WebView depending on its content type, and an open-URL button
 * appears when the message has a link. Links tapped inside the HTML body leave the WebView for an
 * external viewer, and the back button returns to the message list.
 */
package jp.quavalor.appbox.marketing.sdk.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.quavalor.appbox.core.sdk.exception.InvalidArgumentException;
import jp.quavalor.appbox.marketing.sdk.AppboxMarketingUiUtils;
import jp.quavalor.appbox.marketing.sdk.R;
import jp.quavalor.appbox.marketing.sdk.baseui.AppboxBaseMessageViewActivity;
import jp.quavalor.appbox.marketing.sdk.data.AppboxMessage;

/**
 * アプリボックスメッセージの閲覧アクティビティです。<br>
 * ビューは<pre>R.layout.appbox_message_view_activity</pre>で構成されます。
 */
@Deprecated
@SuppressWarnings({"DeprecatedIsStillUsed", "unused"})
public class AppboxMessageViewActivity extends AppboxBaseMessageViewActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onInitialized(final AppboxMessage message) {
        // A null message leaves the content view unset, so nothing from this layout is shown.
        if (message == null) {
            return;
        }
        setupDefaultLayout();
        setupDefaultWidgets(message);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void setupDefaultLayout() {
        setContentView(R.layout.appbox_message_view_activity);
    }

    private void setupDefaultWidgets(final AppboxMessage message) {
        TextView titleView = (TextView) findViewById(R.id.appbox_message_title);
        titleView.setText(message.title);

        TextView messageView = (TextView) findViewById(R.id.appbox_message);
        // Both body views start hidden and at most one is set up. An empty or null content type,
        // or text/plain, fills the TextView; text/html goes to the WebView; any other type shows
        // neither.
        messageView.setVisibility(View.GONE);
        if (TextUtils.equals(message.contentType, "text/plain")
                || TextUtils.isEmpty(message.contentType)) {
            messageView.setText(message.content);
            messageView.setVisibility(View.VISIBLE);
        }

        WebView widgetHtmlView = (WebView) findViewById(R.id.appbox_html_message);
        widgetHtmlView.setVisibility(View.GONE);
        if (TextUtils.equals(message.contentType, "text/html")) {
            setupDefaultWebView(widgetHtmlView, message);
        }

        ((ImageButton) findViewById(R.id.appbox_imgbtn_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Opens the list first and then finishes, so this screen is removed from the back
                // stack.
                AppboxMarketingUiUtils.showAppboxList(AppboxMessageViewActivity.this);
                finish();
            }
        });

        Button openUrlBtn = (Button) findViewById(R.id.appbox_open_url);
        // The button is made visible here only when the id is zero or more and the URL is
        // non-empty. Otherwise it keeps the visibility from the layout, though its listener is
        // attached in every case.
        if (message.id >= 0 && !TextUtils.isEmpty(message.url)) {
            openUrlBtn.setVisibility(Button.VISIBLE);
        }
        openUrlBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // An InvalidArgumentException from openUrl is swallowed, leaving the user on this
                // screen.
                try {
                    AppboxMarketingUiUtils.openUrl(AppboxMessageViewActivity.this, message);
                } catch (InvalidArgumentException e) {
                }
            }
        });
    }

    private void setupDefaultWebView(final WebView webView, final AppboxMessage message) {
        // The client is set on the view returned by setAppboxMessageWebViewSettings, which
        // receives the message body.
        setAppboxMessageWebViewSettings(webView, message.content)
                .setWebViewClient(new AppboxMessageWebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                        // Every link inside the HTML content is sent to an ACTION_VIEW intent.
                        // Returning true stops the WebView from loading the link itself, also
                        // when no app can open it.
                        super.shouldOverrideUrlLoading(webView, url);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                        }
                        return true;
                    }
                });
    }

}
