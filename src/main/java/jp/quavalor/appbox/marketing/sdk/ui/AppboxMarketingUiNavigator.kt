package jp.quavalor.appbox.marketing.sdk.ui

import android.content.Context
import android.content.Intent

import androidx.fragment.app.Fragment

import jp.quavalor.appbox.marketing.sdk.data.AppboxSegmentModel
import jp.quavalor.appbox.marketing.sdk.ui.fragment.AppboxMarketingInfoListFragment
import jp.quavalor.appbox.marketing.sdk.ui.fragment.AppboxMarketingInfoSectionFragment
import jp.quavalor.appbox.marketing.sdk.ui.fragment.AppboxMarketingMessageViewFragment
import jp.quavalor.appbox.marketing.sdk.ui.fragment.AppboxMarketingSegmentFragment
import jp.quavalor.appbox.marketing.sdk.ui.fragment.AppboxMarketingSegmentSelectFragment
import jp.quavalor.appbox.marketing.sdk.ui.fragment.AppboxMarketingSettingsFragment

/**
 * Class that provides the UI of Marketing.
 *
 */
public open class AppboxMarketingUiNavigator {
    /**
     * Creates an info section fragment.
     *
     * @param itemCount    Number of items
     * @param categoryName Category name
     */
    public open fun getInfoSectionFragment(itemCount: Int, categoryName: String?): Fragment {
        // Each getter and property here builds a new object on every call and keeps no reference,
        // so two reads of settingsFragment yield two separate fragments. All members are open so a
        // navigator passed to setUiNavigator can override any of them.
        return AppboxMarketingInfoSectionFragment.newInstance(itemCount, categoryName)
    }

    /**
     * Creates a MessageView Fragment.
     */
    public open val messageViewFragment: AppboxMarketingMessageViewFragment
        get() = AppboxMarketingMessageViewFragment.newInstance()

    /**
     * Creates a Settings Fragment.
     */
    public open val settingsFragment: AppboxMarketingSettingsFragment
        get() = AppboxMarketingSettingsFragment.newInstance()

    /**
     * Creates a Segment Fragment.
     */
    public open val segmentFragment: AppboxMarketingSegmentFragment
        get() = AppboxMarketingSegmentFragment.newInstance()

    /**
     * Creates a SegmentSelect Fragment.
     *
     * @param segment segment detail.
     */
    public open fun getSegmentSelectFragment(segment: AppboxSegmentModel.Segment): AppboxMarketingSegmentSelectFragment {
        return AppboxMarketingSegmentSelectFragment.newInstance(segment)
    }

    /**
     * Creates a InfoList Fragment.
     */
    public open val infoListFragment: AppboxMarketingInfoListFragment
        get() = AppboxMarketingInfoListFragment.newInstance()

    /**
     * Generate an Intent for InfoListActivity.
     *
     * @param context Context.
     */
    public open fun getInfoListIntent(context: Context): Intent {
        // Intents come from each activity's createIntent, so extras and flags are decided there
        // rather than here.
        return AppboxMarketingInfoListActivity.createIntent(context)
    }

    /**
     * Generates an intent for MessageViewActivity.
     *
     * @param context Context.
     * @param messageId   Message ID.
     * @param patternId pattern id.
     * @param finishOnBack Flag to finish on back.
     */
    public open fun getMessageViewIntent(context: Context, messageId: Long, patternId: Long? = 0, finishOnBack: Boolean): Intent {
        // Overrides inherit this default patternId of 0 and cannot declare another;
        // AppboxMarketingUiManager always passes patternId, so only direct callers fall back to
        // it.
        return AppboxMarketingMessageViewActivity.createIntent(
            context,
            messageId,
            patternId,
            finishOnBack
        )
    }

    /**
     * Generate an Intent for SegmentActivity.
     *
     * @param context Context.
     */
    public open fun getSegmentIntent(context: Context): Intent {
        return AppboxMarketingSegmentActivity.createIntent(context)
    }

    /**
     * Generate an Intent for SegmentSelectActivity.
     *
     * @param context     Context.
     * @param segment  segment detail.
     */
    public open fun getSegmentSelectIntent(context: Context, segment: AppboxSegmentModel.Segment): Intent {
        return AppboxMarketingSegmentSelectActivity.createIntent(context, segment)
    }

    /**
     * Generate an Intent for SettingsActivity.
     *
     * @param context Context.
     */
    public open fun getSettingsIntent(context: Context): Intent {
        return AppboxMarketingSettingsActivity.createIntent(context)
    }
}
