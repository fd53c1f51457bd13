/*
 * Hosts an in-app message in a WebView that fills a vertical LinearLayout. The layout is built in
 * code rather than from a resource, and the WebView is handed to the base class's
 * setInappMessageWebViewSettings.
 */
package jp.quavalor.appbox.marketing.sdk.ui

import android.content.Intent
import android.webkit.WebView
import android.widget.LinearLayout
import jp.quavalor.appbox.marketing.sdk.baseui.AppboxBaseInappMessageViewActivity

open class AppboxMarketingInappMessageViewActivity : AppboxBaseInappMessageViewActivity() {
    // region / / onActivity / /

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // A new intent delivered to an existing instance rebuilds the layout, replacing the
        // previous content view and its WebView.
        setupInappLayout()
    }

    // endregion / / onActivity / /

    override fun onInappMessageTapAction(actionUrl: String?) {
        super.onInappMessageTapAction(actionUrl)
    }

    protected open fun setupInappLayout() {
        val webView = WebView(this)
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(webView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        }
        setContentView(layout)
        setInappMessageWebViewSettings(webView)
    }
}
