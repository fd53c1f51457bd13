/*
 * Shows the segment screen by inflating its layout and placing the fragment from
 * AppboxMarketingUiManager.getSegmentFragment into its container. initMainFragment is open, so
 * subclasses can change how that fragment is set up.
 */
package jp.quavalor.appbox.marketing.sdk.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import jp.quavalor.appbox.core.sdk.ui.AppboxBaseActivity
import jp.quavalor.appbox.marketing.sdk.R

/**
 * セグメントActivity
 */
open class AppboxMarketingSegmentActivity : AppboxBaseActivity() {
    companion object {

        /**
         * IntentActivityを作成する
         *
         * @param context コンテクスト
         * @return 作成したインテント
         */
        @JvmStatic
        fun createIntent(context: Context): Intent {
            return Intent(context, AppboxMarketingSegmentActivity::class.java)
        }
    }

    // / / Activity methods / /
    override fun onCreate(savedInstanceState: Bundle?) {
        // The content view is set before initMainFragment so that the container targeted by the
        // replace exists when the transaction runs.
        super.onCreate(savedInstanceState)

        // レイアウト設定.
        setContentView(R.layout.appbox_marketing_segment_activity)

        // Fragment設定.
        initMainFragment()
    }

    // / / original methods / /

    /**
     * メインFragmentを設定する
     */
    protected open fun initMainFragment() {
        //Fragmentを取得
        val segmentFragment = AppboxMarketingUiManager.getSegmentFragment()

        //Fragmentを設定
        supportFragmentManager.beginTransaction()
                .replace(R.id.appbox_marketing_segment_main_fragment, segmentFragment)
                .commit()
    }
}
