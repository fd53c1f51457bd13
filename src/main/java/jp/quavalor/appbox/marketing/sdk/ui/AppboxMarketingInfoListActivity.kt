/*
 * Shows the notice list by placing a fragment obtained from AppboxMarketingUiManager into a
 * container. Back and up navigation depend on that fragment's edit mode: in edit mode, both the
 * back key and the home button only leave edit mode. Otherwise both go to the main activity
 * through AppboxMarketingUiUtils. changeActionBarTitle reads the same mode to pick the header
 * string.
 */
package jp.quavalor.appbox.marketing.sdk.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import jp.quavalor.appbox.core.sdk.ui.AppboxBaseActivity
import jp.quavalor.appbox.marketing.sdk.AppboxMarketingUiUtils
import jp.quavalor.appbox.marketing.sdk.R
import jp.quavalor.appbox.marketing.sdk.ui.fragment.AppboxMarketingInfoListFragment

/**
 * お知らせ一覧Activity
 */
open class AppboxMarketingInfoListActivity : AppboxBaseActivity() {
    companion object {
        /**
         * IntentActivityを作成する
         *
         * @param context コンテクスト
         * @return 作成したインテント
         */
        @JvmStatic
        fun createIntent(context: Context): Intent {
            return Intent(context, AppboxMarketingInfoListActivity::class.java)
        }
    }

    // region / / variables / /

    /** Fragment. */
    private lateinit var fragment: AppboxMarketingInfoListFragment

    // endregion / / variables / /

    // / / Activity methods / /

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // レイアウト設定.
        setContentView(R.layout.appbox_marketing_info_list_activity)

        // Fragment設定.
        fragment = AppboxMarketingUiManager.getInfoListFragment()

        supportFragmentManager
                .beginTransaction()
                .replace(R.id.appbox_marketing_info_list_fragment_container, fragment)
                .commit()
    }

    /**
     * super is not called, so the default back handling never applies on this screen.
     */
    override fun onBackPressed() {
        if (fragment.isOnEditMode()) {
            // 編集中の場合は編集モードを終了する
            fragment.toggleEditMode(false)
        } else {
            AppboxMarketingUiUtils.goToMainActivity(this)
        }
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        if (android.R.id.home == menuItem.itemId) {
            if (fragment.isOnEditMode()) {
                // 編集中の場合は編集モードを終了する
                fragment.toggleEditMode(false)
            } else {
                AppboxMarketingUiUtils.goToMainActivity(this)
            }
            // Returning true marks the home press as handled in both branches, so the base class
            // never sees it.
            return true
        }
        return super.onOptionsItemSelected(menuItem)
    }

    /**
     * アクションバーのタイトルを変える<br></br>
     * 編集中とそうでないときでアクションバーのタイトルを変更
     */
    open fun changeActionBarTitle() {
        // Picks the edit header while the fragment is in edit mode and the normal list header
        // otherwise; nothing happens when there is no action bar.
        supportActionBar?.setTitle(
                if (fragment.isOnEditMode()) R.string.appbox_info_list_edit_header
                else R.string.appbox_info_list_header
        )
    }
}
