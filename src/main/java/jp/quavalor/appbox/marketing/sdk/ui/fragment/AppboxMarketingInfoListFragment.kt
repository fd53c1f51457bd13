/*
 * Shows the stored messages as a list with two modes: browse mode and edit mode. In browse mode,
 * tapping a row opens the message screen, and the list is rebuilt when that screen returns. In
 * edit mode, each row toggles a checkbox, and the commit button writes the chosen visibility back
 * before leaving edit mode. Every rebuild goes through resetAdapter, which closes the held cursor,
 * queries a new one for the current mode and installs a fresh adapter. The lazy view fields call
 * requireView, so they must not be read before onCreateView has returned a view.
 */
package jp.quavalor.appbox.marketing.sdk.ui.fragment

import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ListView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import jp.quavalor.appbox.marketing.sdk.AppboxMarketingUiUtils
import jp.quavalor.appbox.marketing.sdk.AppboxMarketingUtils
import jp.quavalor.appbox.marketing.sdk.R
import jp.quavalor.appbox.marketing.sdk.baseui.fragment.AppboxMarketingBaseInfoListFragment
import jp.quavalor.appbox.marketing.sdk.ui.AppboxMarketingInfoListActivity
import jp.quavalor.appbox.marketing.sdk.ui.AppboxMarketingUiManager
import jp.quavalor.appbox.marketing.sdk.ui.adapter.AppboxMarketingInfoListAdapter

/**
 * 通知一覧フラグメント
 */
open class AppboxMarketingInfoListFragment : AppboxMarketingBaseInfoListFragment() {

    /**
     * Takes no arguments, so no arguments bundle is set and every field starts from the defaults
     * below.
     */
    companion object {
        /**
         * このフラグメントのインスタンスを生成します
         */
        @JvmStatic
        fun newInstance() = AppboxMarketingInfoListFragment()
    }

    /**
     * リストビュー
     */
    protected val listView: ListView by lazy { requireView().findViewById<ListView>(R.id.appbox_marketing_info_list_list_view) }

    /**
     * コミットボタン
     */
    protected val commitButton: ImageButton by lazy { requireView().findViewById<ImageButton>(R.id.appbox_marketing_commit_button) }

    /**
     * 編集モード時の一番下パディング
     */
    protected val bottomPaddingForEditMode: Int by lazy { requireContext().resources.getDimensionPixelSize(R.dimen.appbox_marketing_info_list_bottom_padding) }

    /**
     * お知らせがない場合の表示Viewを取得します
     */
    protected val emptyView: View by lazy { requireView().findViewById<View>(R.id.appbox_marketing_info_list_empty_view) }

    /**
     * お知らせ閲覧画面を起動します
     */
    protected val startMessageForResult: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The result code and data are ignored; every return from the message screen re-queries
        // the cursor so changes made there appear in the list.
        resetAdapter()
    }

    /**
     * カーソル
     */
    protected var cursor: Cursor? = null

    /**
     * 編集モードか否か
     */
    protected var isEditMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // メニューを有効化
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.appbox_marketing_info_list_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 画面設定
        initLayout()
    }

    /**
     * Only the last cursor is closed here, because resetAdapter closes each earlier cursor before
     * replacing it.
     */
    override fun onDestroy() {
        super.onDestroy()
        cursor?.close()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.appbox_marketing_info_list, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Nothing sets these items back to visible here; toggleEditMode invalidates the menu, and
        // the rebuilt menu is inflated again with both items, so leaving edit mode shows them
        // again.
        if (isEditMode) {
            // 編集モード時
            // NOTE: 編集ボタン、設定ボタンを非表示
            menu.findItem(R.id.appbox_marketing_menu_edit).isVisible = false
            menu.findItem(R.id.appbox_marketing_menu_settings).isVisible = false
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.appbox_marketing_menu_edit -> onClickEdit()
            R.id.appbox_marketing_menu_settings -> onClickSettings()
        }
        // The handlers run first and the super result is returned, so this method does not itself
        // report the item as consumed.
        return super.onOptionsItemSelected(item)
    }

    /**
     * 編集モードか否か
     */
    fun isOnEditMode(): Boolean {
        return isEditMode
    }

    /**
     * 編集モードを切り替えます
     */
    open fun toggleEditMode(isEditMode: Boolean) {
        // The field must be set before resetAdapter, which reads it both for the query flag and
        // for the adapter; for example, toggleEditMode(true) queries with false, builds an edit
        // adapter, shows the commit button, hides the edit and settings items and adds
        // bottomPaddingForEditMode below the list.
        this.isEditMode = isEditMode
        // リストビューを更新
        resetAdapter()
        // 編集系の表示切り替え
        commitButton.visibility = if (isEditMode) View.VISIBLE else View.GONE
        changeActionBarTitle()
        activity?.invalidateOptionsMenu()
        // リストビューのパディングを更新
        listView.setPadding(0, 0, 0, if (isEditMode) bottomPaddingForEditMode else 0)
    }

    /**
     * Both base-class callbacks rebuild the list; only this one also clears the notification.
     */
    override fun onInitialized() {
        // メッセージリストを再度取得する
        resetAdapter()
        // 通知を削除
        AppboxMarketingUiUtils.clearNotification(requireContext())
    }

    override fun onMessageUpdated() {
        // 一覧を更新
        resetAdapter()
    }

    /**
     * 編集ボタンを押した時
     */
    protected open fun onClickEdit() {
        // 編集モードに切り替え
        toggleEditMode(true)
    }

    /**
     * 設定ボタンを押した時
     */
    protected open fun onClickSettings() {
        startActivity(AppboxMarketingUiManager.getSettingsIntent(requireContext()))
    }

    /**
     * 一覧のコミットボタンを押した時
     */
    protected open fun onClickCommit() {
        // 表示状態を更新
        val adapter = listView.adapter as AppboxMarketingInfoListAdapter
        // With zero rows the update is skipped, but edit mode is still left.
        if (adapter.count > 0) {
            AppboxMarketingUtils.updateVisible(requireContext(), cursor, adapter.getVisibilityList())
        }
        // 編集モードを終了
        toggleEditMode(false)
    }

    /**
     * アダプタを更新します
     */
    protected open fun resetAdapter() {
        // カーソル再取得
        cursor?.run {
            // The previous cursor is closed before the new query; when no cursor is held yet, this
            // step is skipped.
            close()
        }
        // The second argument is the inverse of the mode, so browse and edit queries use opposite
        // flags; a null result counts as zero rows and makes the empty view show.
        cursor = AppboxMarketingUtils.getAppboxMessageCursor(
            requireContext(),
            !isEditMode
        )
        // アダプタ更新
        listView.adapter = createAdapter(cursor, isEditMode)
        // データが0件の時のみ、空表示
        emptyView.visibility = if ((cursor?.count ?: 0) > 0) View.GONE else View.VISIBLE
    }

    /**
     * アダプタを生成します
     */
    protected open fun createAdapter(cursor: Cursor?, isEditMode: Boolean): AppboxMarketingInfoListAdapter {
        // resetAdapter passes its newly queried cursor and the current mode here, so an override
        // receives both on every rebuild.
        return AppboxMarketingInfoListAdapter(requireContext(), cursor, isEditMode)
    }

    /**
     * レイアウトを初期化します
     */
    protected open fun initLayout() {
        // リストビューのタップ処理
        listView.setOnItemClickListener { _, v, index, id ->
            onItemClick(v, index, id)
        }
        // コミットボタンのタップ処理
        commitButton.setOnClickListener {
            // toggleEditMode hides this button outside edit mode, so commits come from edit mode
            // once it has been toggled.
            onClickCommit()
        }
    }

    /**
     * リストビューをタップした時
     */
    protected open fun onItemClick(
        view: View,
        index: Int,
        id: Long
    ) {
        // In browse mode the row id is passed to getMessageViewIntent, and the result comes back
        // to startMessageForResult.
        if (isEditMode) {
            // 編集モード時
            val checkBox = view.findViewById<CheckBox>(R.id.appbox_info_list_visible)
            // A row without the checkbox is left unchanged. Otherwise the box is flipped and the
            // same state is stored in the adapter by position, keeping the visibility list that
            // onClickCommit writes in step with the screen. For example, tapping a checked row at
            // index 2 unchecks it and calls setItemVisible(2, false).
            checkBox?.run {
                isChecked = !isChecked
                (listView.adapter as AppboxMarketingInfoListAdapter).setItemVisible(index, isChecked)
            }
        } else {
            // 閲覧モード時
            // メッセージ閲覧画面を表示
            startMessageForResult.launch(
                AppboxMarketingUiManager.getMessageViewIntent(requireContext(), id, null, false)
            )
        }
    }

    /**
     * アクションバーのタイトルを変更します
     */
    protected open fun changeActionBarTitle() {
        val act = activity
        // The title changes only when the host is AppboxMarketingInfoListActivity; with any other
        // host, or with no activity attached, nothing happens.
        if (act is AppboxMarketingInfoListActivity) {
            act.changeActionBarTitle()
        }
    }
}
