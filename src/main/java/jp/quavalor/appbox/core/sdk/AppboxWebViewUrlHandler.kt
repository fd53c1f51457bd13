package jp.quavalor.appbox.core.sdk

import android.annotation.TargetApi
import android.os.Build
import android.text.TextUtils
import android.webkit.WebResourceRequest
import android.webkit.WebView

/**
 * WebViewから Appbox 独自のURLを反映させたい場合のHandlerクラス
 * その際に Javascript として実行したい[PARAM_CALLBACK]スキームを実装しています
 */
class AppboxWebViewUrlHandler {

    companion object {
        const val JS_TRIGGER_URL_FORMAT = "javascript:%s(\"%s\")"

        /**
         * Javascript のCallback先として実行したい Function の名前を示すクエリパラメータのキー
         */
        const val PARAM_CALLBACK = "callback"

        /**
         * Appbox固有のスキームを表す文字列
         */
        const val SCHEME_APPBOX = "appbox"

        /**
         * UserUID を渡すための定義語
         */
        const val METHOD_USER_UID = "user_uid"
    }

    /**
     * WebViewから反映させたい URL を取得した段階で実行するメソッド
     *
     * @param webView URL を渡す事になる WebView Instance
     * @param url ロードされるURL
     * @return boolean URL の予約文字を識別して、操作したいならtrueを返す。そうでなければfalseが返る
     */
    fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
        fun runJsTriggerFunc(callback: String) {
            webView.loadUrl(String.format(JS_TRIGGER_URL_FORMAT, callback, AppboxCore.getUserId(webView.context)))
        }

        val urlParser = AppboxJsUrlParser(url)
        val prmCallback = urlParser.getAppboxJsCmd(PARAM_CALLBACK)

        // 呼び出し先のコールバック関数が無い場合は応答しない
        if (prmCallback == null) return false
        // 今は "appbox" のみ対応
        if (!TextUtils.equals(SCHEME_APPBOX, urlParser.appboxScheme)) return false

        return when (urlParser.appboxMethod) {
            METHOD_USER_UID -> {
                runJsTriggerFunc(prmCallback)
                true
            }
            else -> false
        }
    }

    /**
     * WebViewから反映させたい URL を取得した段階で実行するメソッド
     *
     * @param webView URL を渡す事になる WebView Instance
     * @param request ロードされるURLを保持するRequest
     * @return boolean URL の予約文字を識別して、操作したいならtrueを返す。そうでなければfalseが返る
     */
    @TargetApi(Build.VERSION_CODES.N)
    fun shouldOverrideUrlLoading(webView: WebView, request: WebResourceRequest): Boolean {
        return shouldOverrideUrlLoading(webView, request.url.toString())
    }
}
