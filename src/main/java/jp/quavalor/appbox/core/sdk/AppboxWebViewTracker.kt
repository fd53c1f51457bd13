/*
 * Lets page script in a WebView call into the SDK. getEnvInfo builds JSON with the OS, SDK and
 * extension versions and returns it by running a named JavaScript function. trackEvent turns a
 * JSON object into key/value items and passes them with the event name to AppboxCore. Only the two
 * JavascriptInterface methods can be reached from script.
 */
package jp.quavalor.appbox.core.sdk

import android.os.Build
import android.webkit.JavascriptInterface
import android.webkit.WebView
import jp.quavalor.appbox.core.sdk.model.AppboxEventItem
import org.json.JSONException
import org.json.JSONObject

/**
 * WebView上で動作する JavaScript に対して、JavaScriptInterface として利用されるクラス
 * [addJavascriptInterface(Object,String)] を参照してください
 *
 * @constructor [WebView]に対して、本機能を紐づけるコンストラクタ
 * @property webView [AppboxWebViewTracker] を利用する側の WebView
 */
class AppboxWebViewTracker(private val webView: WebView) {

    companion object {
        /** 環境情報の OS バージョンを表すキー */
        const val KEY_OS_VERSION = "osVersion"

        /** 環境情報の SDK バージョンを表すキー */
        const val KEY_SDK_VERSION = "sdkVersion"

        /** 環境情報の WebView 向け拡張バージョンを表すキー */
        const val KEY_WEB_EXT_VERSION = "webExtVersion"

        /** 環境情報の端末種別を表すキー */
        const val KEY_DEVICE_TYPE = "deviceType"

        /** JavaScriptInterface で保持する Android OS の種別 */
        const val VALUE_DEVICE_TYPE = "android"

        /** WebView 向け拡張のバージョン */
        const val VALUE_WEB_EXT_VERSION = "1.0.0"

        /**
         * Takes a function name and a quoted string argument; for example, cb and {\"a\":\"b\"}
         * give javascript:cb("{\"a\":\"b\"}").
         */
        const val FORMAT_JS_EXECUTE = "javascript:%s(\"%s\")"

        const val DOUBLE_QUOTE = "\""
        const val ESCAPED_DOUBLE_QUOTE = "\\\""
    }

    /**
     * 利用端末と使っているSDKの情報を返します。JavaScript で呼び出すことを想定しています
     *
     * @param jsMethodName 結果を受け取る JavaScript の関数名
     */
    @JavascriptInterface
    fun getEnvInfo(jsMethodName: String) {
        val json = try {
            JSONObject().apply {
                put(KEY_OS_VERSION, Build.VERSION.RELEASE)
                put(KEY_SDK_VERSION, "2.2.0")
                put(KEY_WEB_EXT_VERSION, VALUE_WEB_EXT_VERSION)
                put(KEY_DEVICE_TYPE, VALUE_DEVICE_TYPE)
            }.toString()
                .replace(DOUBLE_QUOTE, ESCAPED_DOUBLE_QUOTE)
        } catch (e: JSONException) {
            // If the JSON can't be built, nothing is posted and the page callback never runs.
            null
        } ?: return

        // Main Thread でcallbackを実行
        webView.post { webView.loadUrl(String.format(FORMAT_JS_EXECUTE, jsMethodName, json)) }
    }

    /**
     * Webview上でイベントのトラッキングを行うメソッド
     *
     * @param eventName イベント名
     * @param jsonParams イベントに付随する追加パラメータ
     */
    @JavascriptInterface
    fun trackEvent(eventName: String, jsonParams: String) {
        val list = try {
            val json = JSONObject(jsonParams)

            ArrayList<AppboxEventItem>().apply {
                for (key in json.keys()) {
                    // Non-string values are coerced to their string form.
                    val value = json.getString(key)
                    this.add(AppboxEventItem(key, value))
                }
            }
        } catch (e: JSONException) {
            null // JSONとして分析できない場合は nullを渡すこととする
        }

        // Input that isn't a JSON object is still tracked, with a null list.
        AppboxCore.trackEventUnsafe(webView.context, eventName, list)
    }

    /**
     * Returns the simple class name, AppboxWebViewTracker.
     */
    fun getNameSpace() = AppboxWebViewTracker::class.java.simpleName
}
