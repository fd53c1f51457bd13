/*
 * Handles new-window requests from a WebView. When the flag is set, http and https link targets
 * are opened by an external app through ACTION_VIEW and no WebView window is made. Otherwise the
 * default WebChromeClient behaviour is kept.
 */
package jp.quavalor.appbox.core.sdk.view

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Message
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
* WebView向けの WebChromeClient
* openBrowserAtTargetBlankLink が true の場合、新しいウィンドウを開く http(s) のリンクを外部ブラウザで開きます
*/
class AppboxWebChromeClient(
    private val openBrowserAtTargetBlankLink : Boolean = false
) : WebChromeClient() {
    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        if (!openBrowserAtTargetBlankLink) return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
        // http(s) のリンク先だけをデフォルトブラウザで開く
        val href = view.hitTestResult.extra ?: return false
        val uri = Uri.parse(href)
        if (uri.scheme != "http" && uri.scheme != "https") return false
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = uri
        }
        try {
            view.context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
        // Returns false even after launching, so no new WebView window is created.
        return false
    }
}
