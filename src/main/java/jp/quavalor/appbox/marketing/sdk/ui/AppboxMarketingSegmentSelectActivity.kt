/*
 * Shows the selection screen for one segment. The segment arrives as a Parcelable extra; its name
 * fills the action bar title, and it is passed to the fragment from
 * AppboxMarketingUiManager.getSegmentSelectFragment. The lazy segment property is first read in
 * onCreate, so an intent without the extra fails as soon as the screen is created.
 */
package jp.quavalor.appbox.marketing.sdk.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import jp.quavalor.appbox.core.sdk.ui.AppboxBaseActivity
import jp.quavalor.appbox.marketing.sdk.R
import jp.quavalor.appbox.marketing.sdk.data.AppboxSegmentModel

/**
 * セグメント選択Activity
 */
open class AppboxMarketingSegmentSelectActivity : AppboxBaseActivity() {
    companion object {
        const val KEY_KEY_ID = "KEY_KEY_ID"
        const val KEY_OPTION_RESULTS = "KEY_OPTION_RESULTS"
        /**
         * createIntent stores the segment under this key, and the segment property reads it back
         * from the same key.
         */
        const val KEY_SEGMENT = "KEY_SEGMENT"

        /**
         * IntentActivityを作成する
         *
         * @param context コンテクスト
         * @param segment セグメント
         * @return 作成したインテント
         */
        @JvmStatic
        fun createIntent(context: Context, segment: AppboxSegmentModel.Segment): Intent {
            return Intent(context, AppboxMarketingSegmentSelectActivity::class.java)
                    .putExtra(KEY_SEGMENT, segment)
        }
    }

    // region / / variables / /

    /** セグメントデータ. */
    protected val segment: AppboxSegmentModel.Segment by lazy {
        // A missing extra throws here, while the activity is being created, rather than later in
        // the fragment; lazy means the lookup runs only once.
        intent.getParcelableExtra<AppboxSegmentModel.Segment>(KEY_SEGMENT) ?: throw IllegalArgumentException("セグメントモデルが付与されていません")
    }

    // endregion / / variables / /

    // region / / Activity methods / /

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // レイアウト設定.
        setContentView(R.layout.appbox_marketing_segment_select_activity)

        //タイトル部分の設定
        supportActionBar?.let {
            // The title string resource is formatted with the segment name as its argument.
            it.title = getString(R.string.appbox_user_segment_choice_title, segment.name)
        }

        // Fragment設定.
        initMainFragment()
    }

    // endregion / / Activity methods / /

    // region / / original methods / /

    /**
     * メインFragmentを設定する
     */
    protected open fun initMainFragment() {
        //Fragmentを取得
        val segmentSelectFragment = AppboxMarketingUiManager.getSegmentSelectFragment(segment)

        //Fragmentを設定
        //NOTE: 選択したセグメントを渡す
        supportFragmentManager.beginTransaction()
                .replace(R.id.appbox_marketing_segment_select_fragment, segmentSelectFragment)
                .commit()
    }

    // endregion / / original methods / /
}
