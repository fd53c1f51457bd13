/*
 * Shows an in-app message inside a single full-size WebView. Each intent passed to onNewIntent
 * rebuilds the content view and hands the new WebView to the base class for configuration, while
 * onCreate adds nothing of its own.
 */
package jp.quavalor.appbox.marketing.sdk.ui;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;

import jp.quavalor.appbox.marketing.sdk.baseui.AppboxBaseInappMessageViewActivity;

/**
 * アプリボックスインアプリメッセージの閲覧アクティビティーです。
 */
@SuppressWarnings("unused")
@Deprecated
public class AppboxInappMessageViewActivity extends AppboxBaseInappMessageViewActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        setupInappLayout();
    }

    private void setupInappLayout() {
        LinearLayout buf = new LinearLayout(this);
        buf.setOrientation(LinearLayout.VERTICAL);
        setContentView(buf);

        WebView view = new WebView(this);
        buf.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        setInappMessageWebViewSettings(view);
    }

    /**
     * Left empty, so taps reported by the base class trigger nothing here.
     */
    @Override
    protected void onInappMessageTapAction(final String url) {
    }

}
