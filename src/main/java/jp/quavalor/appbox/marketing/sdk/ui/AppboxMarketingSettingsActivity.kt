/*
 * Shows the settings screen by placing the fragment from
 * AppboxMarketingUiManager.getSettingsFragment into its container. Both the back key and the
 * action bar home button go to the main activity through AppboxMarketingUiUtils instead of just
 * closing this screen.
 */
package jp.quavalor.appbox.marketing.sdk.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import jp.quavalor.appbox.core.sdk.ui.AppboxBaseActivity
import jp.quavalor.appbox.marketing.sdk.AppboxMarketingUiUtils
import jp.quavalor.appbox.marketing.sdk.R

/**
 * 設定画面
 */
open class AppboxMarketingSettingsActivity : AppboxBaseActivity() {
    companion object {
        /**
         * IntentActivityを作成する
         *
         * @param context コンテクスト
         * @return 作成したインテント
         */
        @JvmStatic
        fun createIntent(context: Context): Intent {
            return Intent(context, AppboxMarketingSettingsActivity::class.java)
        }
    }

    // / / Activity methods / /

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // レイアウト設定.
        setContentView(R.layout.appbox_marketing_settings_activity)

        // Fragment設定.
        initMainFragment()
    }

    /**
     * super is not called, so the default back handling does not run; what happens next is up to
     * goToMainActivity.
     */
    override fun onBackPressed() {
        AppboxMarketingUiUtils.goToMainActivity(this)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        if (android.R.id.home == menuItem.itemId) {
            AppboxMarketingUiUtils.goToMainActivity(this)
            // The home press is reported as consumed; every other menu item falls through to
            // super.
            return true
        }
        return super.onOptionsItemSelected(menuItem)
    }

    // / / original methods / /

    /**
     * メインFragmentを設定する
     */
    protected open fun initMainFragment() {
        //Fragmentを取得
        val settingsFragment = AppboxMarketingUiManager.getSettingsFragment()

        //Fragmentを設定
        supportFragmentManager.beginTransaction()
                .replace(R.id.appbox_marketing_settings_main_fragment, settingsFragment)
                .commit()
    }
}
