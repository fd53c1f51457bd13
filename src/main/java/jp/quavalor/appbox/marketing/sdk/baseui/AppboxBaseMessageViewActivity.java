/*
 * Shows a single delivered message. initialize reads the message and pattern ids from string
 * extras, clears that message's notification and tries to load the message from local storage.
 * When the load works, the fields are copied into the intent, the message is marked read and
 * passed to onInitialized. When it is missing and messages were already received, a dialog is
 * shown; otherwise the list is fetched in the background behind a dialog and the load is retried
 * once. Appear, disappear and URL events carry both ids, and setAppboxMessageWebViewSettings
 * prepares a WebView for the message HTML.
 */
package jp.quavalor.appbox.marketing.sdk.baseui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.quavalor.appbox.core.sdk.AppboxCoreUtil;
import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncTask;
import jp.quavalor.appbox.core.sdk.tracking.AppboxTrackEventMarketing;
import jp.quavalor.appbox.marketing.sdk.AppboxMarketingUiUtils;
import jp.quavalor.appbox.marketing.sdk.AppboxMarketingUtils;
import jp.quavalor.appbox.marketing.sdk.AppboxMessageProvider;
import jp.quavalor.appbox.marketing.sdk.common.AppboxMarketingDialogHelper;
import jp.quavalor.appbox.marketing.sdk.common.PrefsStore;
import jp.quavalor.appbox.marketing.sdk.data.AppboxMessage;
import jp.quavalor.appbox.marketing.sdk.manager.MessageStore;

/**
 * 配信メッセージ１件を画面表示する機能を持つ Activity です。
 * <p>URL先のHTMLを画面表示させる WebView を設定するには、次のメソッドを実装してください。
 * <pre>
 * webview = super.setAppboxMessageWebViewSettings(
 *     (WebView) findViewById(R.id.sample_webview),
 *     HTML文字列);</pre>
 * </p>
 */
public class AppboxBaseMessageViewActivity extends AppboxActivity {

    // 配信メッセージのID
    private long messageId = -1;
    /**
     * 0 until set; replaced by the "pattern_id" extra, then by the stored message's own pattern id
     * when that is positive.
     */
    private long patternId = 0;

    /**
     * Static and shared by all instances, so a recreated activity reads the change flags of the
     * pause before it and skips the appear event after a configuration change.
     */
    private static int changingConfigs = 0;
    
    /**
     * インテントのパラメータとして、AppboxMessage をセットします。
     * @param message 配信メッセージ
     */
    private void putMessageExtras(AppboxMessage message) {
        // Writes into the activity's own intent so subclasses can read the fields through
        // getIntent; the sent time is stored under "time".
        final Intent intent = getIntent();
        intent.putExtra("title", message.title);
        intent.putExtra("content-type", message.contentType);
        intent.putExtra("content", message.content);
        intent.putExtra("url", message.url);
        intent.putExtra("time", message.sentTime);
    }
    
    /**
     * AppboxMessage のデータをロードして View にセットします。
     * @return ロード成功時に true、失敗時に false
     */
    private boolean loadMessage() {
        final AppboxMessage message = AppboxMarketingUtils.getAppboxMessage(this, messageId);
        // A missing message leaves the read flag, the extras and onInitialized untouched.
        if (message == null) return false;
        // A pattern id of 0 or less on the message keeps whatever value came from the intent.
        if (message.patternId > 0) {
            // メッセージにパターンIDがあればそれを使う
            patternId = message.patternId;
        }
        putMessageExtras(message);
        // 既読をつける
        AppboxMessageProvider.updateReadFlag(this, String.valueOf(message.id), 1);
        
        onInitialized(message);
        return true;
    }

    /**
     * 配信メッセージの表示を更新します。
     * <p>なお、AppboxMessage の取得中はダイアログを表示します。</p>
     *
     */
    protected void initialize() {
        if (getIntent().getStringExtra("id") != null) {
            // Without the extra, messageId stays -1; a non-numeric value makes parseLong throw
            // NumberFormatException.
            messageId = Long.parseLong(getIntent().getStringExtra("id"));
        }

        if (getIntent().getStringExtra("pattern_id") != null) {
            patternId = Long.parseLong(getIntent().getStringExtra("pattern_id"));
        }
        
        // 一度明示的に通知を消す
        AppboxMarketingUiUtils.clearNotification(this, messageId);
        
        // メッセージを取得出来た場合
        if (loadMessage()) {
            return;
        }

        // メッセージを取得出来なかった場合
        if (PrefsStore.isMessagesReceived(this)) {
            // A list was already received, so a missing message is reported right away without
            // fetching again.
            AppboxMarketingDialogHelper.show(this, 4);
        } else {
            // The dialog is handed to setDialog so that the dismissDialog call in onPostExecute
            // can close it.
            setDialog(AppboxMarketingDialogHelper.show(this, 0));
            
            // リスト一覧の更新から取得
            final AppboxAsyncTask asyncTask = new AppboxAsyncTask(new AppboxAsyncTask.ApiListener() {
                @Override
                public String doInBackground() {
                    // Any non-null result from fetchInfoList counts as success, and the marker
                    // string carries that to onPostExecute.
                    if (MessageStore.fetchInfoList(AppboxBaseMessageViewActivity.this, "detailBaseUi") != null) {
                        return "is_success";
                    }
                    // 失敗時
                    return "";
                }

                @Override
                public void onPostExecute(String result) {
                    AppboxCoreUtil.runOnUiThread(() -> {
                        // The waiting dialog is closed before any follow-up dialog is shown.
                        dismissDialog();

                        if ("is_success".equals(result)) {
                            // リスト一覧の更新が成功した場合、配信メッセージを再取得
                            if (loadMessage()) {
                                return;
                            }
                            // それでも取得出来なかった場合エラー
                            AppboxMarketingDialogHelper.show(AppboxBaseMessageViewActivity.this, 4);
                            return;
                        }

                        // リスト一覧情報も取得出来なかった場合エラー
                        AppboxMarketingDialogHelper.show(AppboxBaseMessageViewActivity.this, 3);
                    });
                }
            });
            asyncTask.execute(true);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize();
    }

    /**
     * 配信メッセージの読み込みが完了した時に呼ばれます。
     *
     * <p>配信メッセージの表示に使用する View を初期化するには次のメソッドを実装してください。
     *
     * @param message 配信メッセージ
     */
    @SuppressWarnings({"EmptyMethod"})
    protected void onInitialized(AppboxMessage message) {
        // 空実装
    }

    @Override
    protected void onPause() {
        super.onPause();

        changingConfigs = getChangingConfigurations();
        if (changingConfigs == 0) {
            AppboxTrackEventMarketing.detailDisappear(this, messageId, patternId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so a dialog left from an earlier step is closed when the screen
        // comes back.
        dismissDialog();

        if (changingConfigs == 0) {
            AppboxTrackEventMarketing.detailAppear(this, messageId, patternId);
        }
    }

    /**
     * Nothing extra is saved, because a recreated activity gets the same intent and initialize
     * reads both ids from it again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    /**
     * URL をタップしたときの動作を処理します。
     * <p>ユーザーがWebView内のURLをタップした場合に呼ばれます。</p>
     */
    public class AppboxMessageWebViewClient extends WebViewClient {

        protected AppboxMessageWebViewClient() {
            // 特に無し
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Each URL the page navigates to is tracked with both ids; the default result of false
            // then lets the WebView load it. This client is used only if a subclass sets it, since
            // setAppboxMessageWebViewSettings installs only a chrome client.
            AppboxTrackEventMarketing.openUrlHtml(AppboxBaseMessageViewActivity.this, messageId, patternId, url);
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * WebView の設定をします。
     * <pre>
     * webview = super.setAppboxMessageWebViewSettings(
     *     (WebView) findViewById(R.id.sample_webview),
     *     HTML文字列);</pre>
     * @param webView WebView オブジェクト
     * @param html HTML文字列
     * @return WebView オブジェクト
     */
    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    protected WebView setAppboxMessageWebViewSettings(WebView webView, String html) {
        // Unlike the in-app version, this keeps the default background and leaves the
        // WebViewClient unchanged.
        webView.setVisibility(View.VISIBLE);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // HTMLの読み込み
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

        // javascriptを使用可能にする
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setGeolocationEnabled(true);

        // 位置情報の利用はページの origin ごとにユーザーに確認する
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                super.onGeolocationPermissionsShowPrompt(origin, callback);
                // The dialog helper gets the origin and the callback that grants or denies
                // location access for that origin.
                AppboxMarketingDialogHelper.showGeolocationPrompt(AppboxBaseMessageViewActivity.this, origin, callback);
            }
        });
        
        return webView;
    }
}
