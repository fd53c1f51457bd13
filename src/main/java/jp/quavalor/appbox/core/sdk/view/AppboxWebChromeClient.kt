package jp.quavalor.appbox.core.sdk.view

import android.content.Intent
import android.net.Uri
import android.os.Message
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
* WebView向けの WebChromeClient
* openBrowserAtTargetBlankLink が true の場合、新しいウィンドウを開くリンクを外部ブラウザで開きます
*/
class AppboxWebChromeClient(
    private val openBrowserAtTargetBlankLink : Boolean = false
) : WebChromeClient() {
    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        if (!openBrowserAtTargetBlankLink) return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
        // リンク先をデフォルトブラウザで開く
        val href = view.hitTestResult.extra
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(href)
        }
        view.context.startActivity(intent)
        return false
    }
}
