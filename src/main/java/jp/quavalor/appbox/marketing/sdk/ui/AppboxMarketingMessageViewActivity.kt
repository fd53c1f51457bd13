/*
 * Shows one delivered message by passing its message ID and pattern ID from the launching intent
 * to a message-view fragment supplied by AppboxMarketingUiManager. createIntent writes the IDs as
 * Long extras, while initMainFragment also accepts them as String extras and copies either form
 * into the fragment's arguments. The finish_on_back extra controls the home button: the press goes
 * to the base class, or the notice list opens and this screen finishes.
 */
package jp.quavalor.appbox.marketing.sdk.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import jp.quavalor.appbox.core.sdk.ui.AppboxBaseActivity
import jp.quavalor.appbox.marketing.sdk.R

/**
 * メッセージViewActivity
 */
open class AppboxMarketingMessageViewActivity : AppboxBaseActivity() {
    companion object {
        /**
         * IntentActivityを作成する
         *
         * @param context コンテクスト
         * @param messageId ユーザーに配信したメッセージID
         * @param patternId メッセージパターンID
         * @param finishOnBack [Activity]から戻る際に終了するかどうかのフラグ
         * @return 作成したインテント
         */
        @JvmStatic
        fun createIntent(context: Context, messageId: Long, patternId: Long? = 0L, finishOnBack: Boolean = false): Intent {
            // A null patternId is stored as 0, the same value initMainFragment falls back to when
            // the extra is missing.
            return Intent(context, AppboxMarketingMessageViewActivity::class.java)
                    .putExtra("id", messageId)
                    .putExtra("pattern_id", patternId ?: 0L)
                    .putExtra("finish_on_back", finishOnBack)
        }
    }

    // region / / variables / /

    /** [Activity]から戻る際に終了するかどうかを返す処理. */
    protected val finishOnBack: Boolean by lazy {
        intent?.getBooleanExtra("finish_on_back", false) ?: false
    }

    // endregion / / variables / /

    // / / Activity methods / /

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // レイアウト設定.
        setContentView(R.layout.appbox_marketing_message_view_activity)

        // Fragment設定.
        initMainFragment()
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // When finishOnBack is true, the home press falls through to super instead of opening the
        // notice list.
        if (android.R.id.home == menuItem.itemId && !finishOnBack) {
            callInfoList()
            return true
        }
        return super.onOptionsItemSelected(menuItem)
    }

    // / / original methods / /

    /**
     * メインFragmentを設定する
     */
    protected open fun initMainFragment() {
        //arguments構築
        val id = intent.getLongExtra("id", intent.getStringExtra("id")?.toLong() ?: 0L)
        // getLongExtra returns its default when the extra is absent or not a Long, so a String
        // extra is parsed instead. A String "42" yields 42 and a missing extra yields 0; a
        // non-numeric String makes toLong throw.
        val patternId = intent.getLongExtra("pattern_id", intent.getStringExtra("pattern_id")?.toLong() ?: 0L)

        //Fragmentを取得
        val messageViewFragment = AppboxMarketingUiManager.getMessageViewFragment()
        messageViewFragment.arguments = Bundle().apply {
            putLong("id", id)
            putLong("pattern_id", patternId)
        }

        //Fragmentを設定
        supportFragmentManager.beginTransaction()
                .replace(R.id.appbox_marketing_message_view_main_fragment, messageViewFragment)
                .commit()
    }

    protected open fun callInfoList() {
        // setFlags replaces any flags already on the returned intent with CLEAR_TOP, so if the
        // notice list is already in the task, the activities above it are closed; finish then
        // removes this screen in either case.
        startActivity(
                AppboxMarketingUiManager.getInfoListIntent(this)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        )
        finish()
    }
}
