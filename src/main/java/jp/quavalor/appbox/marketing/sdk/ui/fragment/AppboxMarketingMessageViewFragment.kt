/*
 * Shows one message in detail. The base class calls onInitialized, which fills in the title. The
 * body is then shown as plain text or in a WebView, depending on the content type. An open-URL
 * button appears only when the message has a positive id and a URL. In the WebView, link taps open
 * in an external app instead of loading inside the WebView.
 */
package jp.quavalor.appbox.marketing.sdk.ui.fragment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView

import jp.quavalor.appbox.marketing.sdk.AppboxMarketingUiUtils
import jp.quavalor.appbox.marketing.sdk.R
import jp.quavalor.appbox.marketing.sdk.baseui.fragment.AppboxMarketingBaseMessageViewFragment
import jp.quavalor.appbox.marketing.sdk.data.AppboxMessage

/**
 * 通知詳細用のFragmentです。
 *
 */
open class AppboxMarketingMessageViewFragment : AppboxMarketingBaseMessageViewFragment() {

  /**
   * インスタンス生成ヘルパーメソッド。
   */
  companion object {
    @JvmStatic
    fun newInstance(): AppboxMarketingMessageViewFragment {
      return AppboxMarketingMessageViewFragment()
    }
  }

  /**
   * Set in onViewCreated; reading it earlier throws UninitializedPropertyAccessException.
   */
  private lateinit var rootView: View

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    return inflater.inflate(R.layout.appbox_marketing_info_view_fragment, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    // This is assigned before super.onViewCreated, so it is already set if the base class calls
    // onInitialized from within that call.
    rootView = view
    super.onViewCreated(view, savedInstanceState)
  }

  override fun onInitialized(appboxMessage: AppboxMessage) {
    showMessage(appboxMessage)
  }

  /**
   * メッセージを表示するメソッド
   *
   * @param appboxMessage 表示するAppboxMessageModelオブジェクト
   */
  protected open fun showMessage(appboxMessage: AppboxMessage) {
    rootView.findViewById<TextView>(R.id.appbox_marketing_message_title)
        .text = appboxMessage.title

    // For a content type that is neither text nor HTML, only the title is filled in.
    if (appboxMessage.isContentTypeText()) {
      // 通知の一文をセットします。
      rootView.findViewById<TextView>(R.id.appbox_marketing_message).also {
        it.text = appboxMessage.content
        it.visibility = View.VISIBLE
      }
    } else if (appboxMessage.isContentTypeHtml()) {
      setupDefaultWebView(
          rootView.findViewById(R.id.appbox_marketing_html_message),
          appboxMessage
      )
    }

    //idが設定されていて、通知の連携先URLが取得できている場合は、
    //URLを開くボタンを表示します。
    if (appboxMessage.id > 0L && !TextUtils.isEmpty(appboxMessage.url)) {
      // For example, a message with id 0, or with an empty or null url, gets no button.
      rootView.findViewById<Button>(R.id.appbox_marketing_open_url).also {
        it.setOnClickListener { AppboxMarketingUiUtils.openUrl(requireContext(), appboxMessage) }
        it.visibility = View.VISIBLE
      }
    }
  }

  /**
   * デフォルトのWebView設定
   * 外部ブラウザで開くなどのカスタマイズをデフォルト以外で行いたい場合はこのメソッドをオーバーライドして実装。
   *
   * @param webView        描画する場所のWebViewクラス
   * @param appboxMessage 表示するAppboxMessageModelオブジェクト
   */
  protected open fun setupDefaultWebView(webView: WebView, appboxMessage: AppboxMessage) {
    // Loads the message content into the WebView before the client is attached.
    setupWebViewSettings(webView, appboxMessage.content)
    // A new client object is made for each message, built from the base client that takes the
    // message.
    webView.webViewClient = object : AppboxMarketingMessageViewWebViewClient(appboxMessage) {
      override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // The base client runs first. Every link is then opened in an external ACTION_VIEW
        // activity, and returning true keeps the WebView from loading it, also when no app can
        // open it.
        super.shouldOverrideUrlLoading(view, request)

        try {
          startActivity(Intent(Intent.ACTION_VIEW, request.url))
        } catch (e: ActivityNotFoundException) {
        }
        return true
      }
    }
  }
}
