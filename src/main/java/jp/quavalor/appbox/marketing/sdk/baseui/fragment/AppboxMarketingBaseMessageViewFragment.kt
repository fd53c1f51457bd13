/*
 * Shows one message chosen by the id in the arguments. A locally stored copy is shown and marked
 * read. If there is none, the message is reported missing once messages have been received before;
 * otherwise the list is fetched from the server behind a loading dialog and the local lookup is
 * retried. Subclasses get the message through onInitialized. They can render its HTML with
 * setupWebViewSettings and track link taps with the nested WebViewClient. Detail appear and
 * disappear events carry the message and pattern ids and are skipped around configuration changes.
 */
package jp.quavalor.appbox.marketing.sdk.baseui.fragment

import android.os.Bundle
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import jp.quavalor.appbox.core.sdk.AppboxCoreUtil
import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncTask
import jp.quavalor.appbox.core.sdk.tracking.AppboxTrackEventMarketing
import jp.quavalor.appbox.marketing.sdk.AppboxMarketingUiUtils
import jp.quavalor.appbox.marketing.sdk.AppboxMarketingUtils
import jp.quavalor.appbox.marketing.sdk.AppboxMessageProvider
import jp.quavalor.appbox.marketing.sdk.common.AppboxMarketingDialogHelper
import jp.quavalor.appbox.marketing.sdk.common.PrefsStore
import jp.quavalor.appbox.marketing.sdk.data.AppboxMessage
import jp.quavalor.appbox.marketing.sdk.manager.MessageStore

abstract class AppboxMarketingBaseMessageViewFragment : Fragment() {

    /**
     * Activity's changingConfigurations from the last pause; non-zero suppresses that disappear
     * event and the next appear event in this instance.
     */
    private var configChanges: Int = 0
    /**
     * Taken from the arguments in startLoad, then replaced by the shown message's own pattern id;
     * sent with the tracking events.
     */
    private var patternId: Long = 0
    /**
     * Read once on first use; a missing bundle or key yields 0, which equals INITIAL_MESSAGE_ID
     * and stops loading.
     */
    private val messageIdLazy: Lazy<Long> = lazy { arguments?.getLong(KEY_MESSAGE_ID) ?: 0 }

    protected abstract fun onInitialized(appboxMessage: AppboxMessage)

    companion object {

        const val KEY_MESSAGE_ID = "id"
        const val KEY_PATTERN_ID = "pattern_id"
        const val IS_SUCCESS = "is_success"
        const val KEY_FINISH_ON_BACK = "finish_on_back"
        const val LOADING_DIALOG = "loading_dialog"
        const val NETWORK_ERROR_DIALOG = "network_error_dialog"
        const val MESSAGE_NOT_FOUND_DIALOG = "message_not_found_dialog"
        const val INITIAL_MESSAGE_ID = 0L
        const val ENCODING = "UTF-8"
        const val CONTENT_TYPE = "text/html"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        startLoad()
    }

    /**
     * Open for subclass changes; content is loaded as UTF-8 HTML with a null base URL.
     */
    protected open fun setupWebViewSettings(webView: WebView, content: String) {

        // Enable JS
        webView.settings.javaScriptEnabled = true

        webView.settings.loadWithOverviewMode = true

        webView.settings.useWideViewPort = true

        // Setup Geo Location: the user is asked for each page's origin
        webView.settings.setGeolocationEnabled(true)
        // Each geolocation request from the page is passed with its callback to the app's prompt
        // dialog, which answers it.
        webView.webChromeClient = object : WebChromeClient() {
            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
                super.onGeolocationPermissionsShowPrompt(origin, callback)
                callback?.let { AppboxMarketingDialogHelper.showGeolocationPrompt(requireContext(), origin, it) }
            }
        }

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY)

        webView.visibility = View.VISIBLE

        webView.loadDataWithBaseURL(null, content, CONTENT_TYPE, ENCODING, null)
    }

    private fun startLoad() {

        val messageId = getMessageId()

        // No message id was given, so nothing is loaded and no dialog is shown.
        if (INITIAL_MESSAGE_ID == messageId) {
            return
        }

        patternId = arguments?.getLong(KEY_PATTERN_ID, 0) ?: 0

        AppboxMarketingUiUtils.clearNotification(requireContext(), getMessageId())

        // Local copy first. If it is absent and messages were already received, the message is
        // treated as deleted and not fetched; the server is asked only when nothing has been
        // received yet.
        if (!showLocalMessage()) {
            if (PrefsStore.isMessagesReceived(requireContext())) {
                showMessageNotFoundDialog()
            } else {
                loadMessageFromServer()
            }
        }
    }

    private fun getMessageId(): Long {

        return messageIdLazy.value
    }

    private fun loadMessageFromServer() {

        showLoadingDialog()

        val apiTask = AppboxAsyncTask(object : AppboxAsyncTask.ApiListener {
            // Runs off the UI thread; returns the IS_SUCCESS marker when the fetch returns
            // non-null and an empty string otherwise, which onPostExecute turns into the
            // network-error dialog.
            override fun doInBackground(): String {
                // load message list
                val loadSuccess = MessageStore.fetchInfoList(requireContext(), "detailBaseUi")
                return if (loadSuccess != null) {
                    IS_SUCCESS
                } else {
                    ""
                }
            }

            override fun onPostExecute(s: String) {

                AppboxCoreUtil.runOnUiThread {
                    // The fetch can finish after the fragment is detached; a null context skips
                    // all UI work.
                    if (context == null) return@runOnUiThread

                    // dismiss loading dialog
                    dismissLoadingDialog()

                    if (IS_SUCCESS == s) {
                        // After a successful fetch a still-missing message means it was deleted on
                        // the server side.
                        if (!showLocalMessage()) {
                            // message has been deleted
                            showMessageNotFoundDialog()
                        }
                    } else {
                        // network error
                        showNetworkErrorDialog()
                    }
                }
            }
        })
        apiTask.execute(true)
    }

    private fun showLocalMessage(): Boolean {

        // Returns false when no stored message matches the id; otherwise it sets the read flag to
        // 1 before handing the message to the subclass.
        val appboxMessage = AppboxMarketingUtils.getAppboxMessage(requireContext(), getMessageId()) ?: return false
        patternId = appboxMessage.patternId

        // Mark as Read
        AppboxMessageProvider.updateReadFlag(requireContext(), appboxMessage.id.toString(), 1)

        onInitialized(appboxMessage)

        return true
    }

    private fun showNetworkErrorDialog() {

        activity?.let {
            val dialog = AppboxMarketingDialogFragment(3)
            // commitAllowingStateLoss lets the dialog be added even if the result arrives after
            // the host saved its state.
            childFragmentManager.beginTransaction().add(dialog, NETWORK_ERROR_DIALOG).commitAllowingStateLoss()
        }
    }

    private fun showLoadingDialog() {

        activity?.let {
            val dialog = AppboxMarketingDialogFragment(0)
            childFragmentManager.beginTransaction().add(dialog, LOADING_DIALOG).commit()
        }
    }

    private fun dismissLoadingDialog() {

        // Found by tag, so nothing is removed when the loading dialog was never added.
        val fragment = childFragmentManager.findFragmentByTag(LOADING_DIALOG)
        if (null != fragment) {
            childFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
        }
    }

    private fun showMessageNotFoundDialog() {

        activity?.let {
            val dialog = AppboxMarketingDialogFragment(4)
            childFragmentManager.beginTransaction().add(dialog, MESSAGE_NOT_FOUND_DIALOG).commitAllowingStateLoss()
        }
    }

    /**
     * Records every URL the page navigates to, with the message id and pattern id, and leaves the
     * load decision to the default WebViewClient behavior.
     */
    open class AppboxMarketingMessageViewWebViewClient(private val message: AppboxMessage) : WebViewClient() {

        protected fun getAppboxMessage(): AppboxMessage {
            return message
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {

            AppboxTrackEventMarketing.openUrlHtml(view.context, message.id, message.patternId, request.url.toString())

            return super.shouldOverrideUrlLoading(view, request)
        }
    }

    override fun onPause() {

        super.onPause()
        activity?.let {
            configChanges = it.changingConfigurations
        }
        // Skipped while the activity is changing configuration, so a rotation is not counted as
        // leaving the message.
        if (0 == configChanges) {
            AppboxTrackEventMarketing.detailDisappear(requireContext(), getMessageId(), patternId)
        }
    }

    override fun onResume() {
        super.onResume()

        if (0 == configChanges) {
            AppboxTrackEventMarketing.detailAppear(requireContext(), getMessageId(), patternId)
        }
    }
}
