/*
 * Shows a list of up to itemCount stored messages. Messages can be limited to one category, and
 * tapping a row opens that message's screen. When the view is created it asks the server to update
 * messages and shows a progress bar. The reply arrives through onComplete or onError, which moves
 * to the UI thread, hides the bar and rebuilds the list from local storage. The list is rebuilt
 * the same way whether the request succeeded or failed. It is also rebuilt whenever the user comes
 * back from a message screen.
 */
package jp.quavalor.appbox.marketing.sdk.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import jp.quavalor.appbox.core.sdk.AppboxCoreUtil
import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncCallback
import jp.quavalor.appbox.core.sdk.model.AppboxError
import jp.quavalor.appbox.marketing.sdk.AppboxMarketingUtils
import jp.quavalor.appbox.marketing.sdk.AppboxMarketingUtilsAsync
import jp.quavalor.appbox.marketing.sdk.R
import jp.quavalor.appbox.marketing.sdk.data.AppboxMessage
import jp.quavalor.appbox.marketing.sdk.ui.AppboxMarketingUiManager

/**
 * 通知セクション用のFragmentです。
 *
 */
open class AppboxMarketingInfoSectionFragment : Fragment(), AppboxAsyncCallback<Boolean> {

  companion object {
    /**
     * Argument keys written by newInstance and read by the lazy itemCount and categoryName
     * properties.
     */
    const val KEY_ITEM_COUNT = "KEY_ITEM_COUNT"
    const val KEY_CATEGORY_NAME = "KEY_CATEGORY_NAME"

    /**
     * インスタンス作成ヘルパーメソッド。
     *
     *
     * @param itemCount      表示する通知数
     * @param categoryName   カテゴリ名、nullの場合はカテゴリ指定なし
     */
    fun newInstance(itemCount: Int, categoryName: String?): AppboxMarketingInfoSectionFragment {
      val fragment = AppboxMarketingInfoSectionFragment()
      val args = Bundle()
      args.putInt(KEY_ITEM_COUNT, itemCount)
      // A null category is stored as is, and showInfoList then loads messages from all categories.
      args.putString(KEY_CATEGORY_NAME, categoryName)
      fragment.arguments = args
      return fragment
    }
  }

  protected open val itemCount: Int by lazy {
    // getInt returns 0 when the key is missing, so the exception is thrown only when the fragment
    // has no arguments bundle at all.
    arguments?.getInt(KEY_ITEM_COUNT) ?: throw IllegalArgumentException("アイテム数を指定してください")
  }
  protected open val categoryName: String? by lazy {
    arguments?.getString(KEY_CATEGORY_NAME)
  }

  /**
   * Lazy, so the fragment must be attached when this is first read, or LayoutInflater.from gets a
   * null context.
   */
  protected open val inflater: LayoutInflater by lazy { LayoutInflater.from(context) }
  /**
   * requireView throws if this is first read before onCreateView has returned, and the view found
   * then is kept for later reads.
   */
  protected open val progressBar: ProgressBar by lazy { requireView().findViewById(R.id.appbox_marketing_progressbar) }
  protected open val emptyLayout: View by lazy { requireView().findViewById(R.id.appbox_marketing_info_section_empty_layout) }
  // 各メッセージ画面の起動に使用。画面から戻った時に通知一覧を再表示する。
  protected val startMessageForResult: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
    // This is a field initializer because registerForActivityResult has to be called before the
    // fragment is started; the result code and data are not used.
    showInfoList() // 一覧を更新。
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    return inflater.inflate(R.layout.appbox_marketing_info_section_fragment, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // The request starts here and not in onCreate because triggerRequest needs the view for
    // progressBar and emptyLayout.
    triggerRequest()
  }

  override fun onComplete(success: Boolean?) {
    // A null context means the fragment is detached, so there is no view to update.
    if (context == null) {
      return
    }

    AppboxCoreUtil.runOnUiThread {
      // This is checked again because the fragment can detach between posting this block and
      // running it.
      if (context == null) {
        return@runOnUiThread
      }
      progressBar.visibility = View.GONE

      // リクエストが終了したときは、リクエストが成功しようが失敗しようが
      // とにかく通知一覧を表示することにする。

      showInfoList()
    }
  }

  override fun onError(error: AppboxError?) {
    if (context == null) {
      return
    }

    // On error the list is still rebuilt from locally stored messages, the same as in onComplete.
    AppboxCoreUtil.runOnUiThread {
      if (context == null) {
        return@runOnUiThread
      }
      progressBar.visibility = View.GONE
      showInfoList()
    }
  }

  /**
   * 情報のリクエストを行います。
   */
  protected open fun triggerRequest() {
    progressBar.visibility = View.VISIBLE
    emptyLayout.visibility = View.GONE

    // The fragment passes itself as the callback, so the result comes back through onComplete or
    // onError.
    AppboxMarketingUtilsAsync.updateMessages(
      requireContext(),
      this
    )
  }

  /**
   * 通知の情報を表示します。
   */
  protected open fun showInfoList() {
    val listContainer = requireView().findViewById<View>(R.id.appbox_section_message_container) as ViewGroup
    // Old rows are removed first because this runs again after each return from a message screen,
    // and without it rows would be duplicated.
    listContainer.removeAllViews()

    val messageList: List<AppboxMessage> = if (categoryName == null) {
      AppboxMarketingUtils.getAppboxMessages(
        requireContext()
      )
    } else {
      AppboxMarketingUtils.getAppboxMessages(
        requireContext(),
        categoryName!!
      )
    }

    if (messageList.isEmpty()) {
      emptyLayout.visibility = View.VISIBLE
      return
    }

    // With itemCount 5, a list of 3 messages shows 3 rows and a list of 10 shows the first 5.
    val count = itemCount.coerceAtMost(messageList.size)
    val subList = messageList.subList(0, count)
    subList.forEach { listContainer.addView(createItemView(listContainer, it)) }
  }

  protected open fun createItemView(container: ViewGroup, appboxMessage: AppboxMessage): View {
    val layoutResId = R.layout.appbox_marketing_info_list_row_freelayout

    val informationView = inflater.inflate(layoutResId, container, false)

    // The same read or unread colour is used for both the title and the time text.
    val titleColor =
      if (appboxMessage.read)
        ContextCompat.getColor(requireContext(), R.color.appbox_marketing_info_list_text_read_title)
      else
        ContextCompat.getColor(requireContext(), R.color.appbox_marketing_info_list_text_unread_title)

    val title = informationView.findViewById<TextView>(R.id.appbox_info_list_title)
    title.text = appboxMessage.title
    title.setTextColor(titleColor)

    val time = informationView.findViewById<TextView>(R.id.appbox_info_list_time)
    time.text = AppboxMarketingUtils.getFriendlyTime(requireContext(), appboxMessage.sentTime)
    time.setTextColor(titleColor)

    informationView.setOnClickListener {
      val intent = AppboxMarketingUiManager.getMessageViewIntent(requireContext(), appboxMessage.id, null, true)
      // Launching through startMessageForResult makes the list refresh when that screen returns,
      // so a newly read message gets the read colour.
      startMessageForResult.launch(intent)
    }

    return informationView
  }
}
