package jp.quavalor.appbox.marketing.sdk.ui

import android.content.Context
import android.content.Intent

import androidx.fragment.app.Fragment

import jp.quavalor.appbox.marketing.sdk.data.AppboxSegmentModel
import jp.quavalor.appbox.marketing.sdk.ui.fragment.AppboxMarketingInfoListFragment
import jp.quavalor.appbox.marketing.sdk.ui.fragment.AppboxMarketingMessageViewFragment
import jp.quavalor.appbox.marketing.sdk.ui.fragment.AppboxMarketingSegmentFragment
import jp.quavalor.appbox.marketing.sdk.ui.fragment.AppboxMarketingSegmentSelectFragment
import jp.quavalor.appbox.marketing.sdk.ui.fragment.AppboxMarketingSettingsFragment

/**
 * Class that manages UI fragment.
 *
 */
public class AppboxMarketingUiManager
/**
 * Constructor.
 *
 */
private constructor() {
    /** UI navigator. */
    private var uiNavigator: AppboxMarketingUiNavigator

    // Initialize.
    init {
        // Default navigator; setUiNavigator can replace it with a subclass that returns custom
        // fragments and intents.
        uiNavigator = AppboxMarketingUiNavigator()
    }

    /**
     * Sets the UI navigator.
     *
     * @param uiNavigator UI navigator
     */
    public fun setUiNavigator(uiNavigator: AppboxMarketingUiNavigator) {
        // Takes effect on the next call of any companion getter, since each one reads uiNavigator
        // again; fragments and intents already returned are unaffected.
        this.uiNavigator = uiNavigator
    }

    // Every getter here goes through getInstance(), so the first call creates the singleton, then
    // delegates to whichever navigator is installed at that moment.
    public companion object {
        /** Instance of this object. */
        private var instance: AppboxMarketingUiManager? = null

        /**
         * Return the info section fragment.
         */
        @JvmStatic
        public fun getInfoSectionFragment(itemCount: Int, categoryName: String?): Fragment {
            return getInstance().uiNavigator.getInfoSectionFragment(itemCount, categoryName)
        }

        /**
         * Return the InfoList fragment.
         */
        @JvmStatic
        public fun getInfoListFragment(): AppboxMarketingInfoListFragment {
            return getInstance().uiNavigator.infoListFragment
        }

        /**
         * Return the MessageView fragment.
         */
        @JvmStatic
        public fun getMessageViewFragment(): AppboxMarketingMessageViewFragment {
            return getInstance().uiNavigator.messageViewFragment
        }

        /**
         * Return the Settings fragment.
         */
        @JvmStatic
        public fun getSettingsFragment(): AppboxMarketingSettingsFragment {
            return getInstance().uiNavigator.settingsFragment
        }

        /**
         * Return the Segment fragment.
         */
        @JvmStatic
        public fun getSegmentFragment(): AppboxMarketingSegmentFragment {
            return getInstance().uiNavigator.segmentFragment
        }

        /**
         * Return the SegmentSelect fragment.
         *
         * @param segment segment detail.
         */
        @JvmStatic
        public fun getSegmentSelectFragment(segment: AppboxSegmentModel.Segment): AppboxMarketingSegmentSelectFragment {
            return getInstance().uiNavigator.getSegmentSelectFragment(segment)
        }

        /**
         * Return the Intent of the InfoList activity.
         *
         * @param context Context.
         */
        @JvmStatic
        public fun getInfoListIntent(context: Context): Intent {
            return getInstance().uiNavigator.getInfoListIntent(context)
        }

        /**
         * Return the Intent of the MessageView activity.
         *
         * @param context       Context.
         * @param messageId     Message ID.
         * @param patternId     Pattern ID.
         * @param finishOnBack  Flag to finish on back.
         */
        @JvmStatic
        public fun getMessageViewIntent(context: Context, messageId: Long, patternId: Long? = 0, finishOnBack: Boolean = false): Intent {
            // Kotlin callers may omit patternId (0) and finishOnBack (false); without
            // @JvmOverloads, Java sees only the four-argument form. A null patternId is forwarded
            // unchanged.
            return getInstance().uiNavigator.getMessageViewIntent(
                context,
                messageId,
                patternId,
                finishOnBack
            )
        }

        /**
         * Return the Intent of the Segment activity.
         *
         * @param context Context.
         */
        @JvmStatic
        public fun getSegmentIntent(context: Context): Intent {
            return getInstance().uiNavigator.getSegmentIntent(context)
        }

        /**
         * Return the Intent of the SegmentSelect activity.
         *
         * @param context Context.
         * @param segment Segment details.
         */
        @JvmStatic
        public fun getSegmentSelectIntent(context: Context, segment: AppboxSegmentModel.Segment): Intent {
            return getInstance().uiNavigator.getSegmentSelectIntent(context, segment)
        }

        /**
         * Return the Intent of the Settings activity.
         *
         * @param context Context.
         */
        @JvmStatic
        public fun getSettingsIntent(context: Context): Intent {
            return getInstance().uiNavigator.getSettingsIntent(context)
        }

        /**
         * Return the instance.
         *
         * @return AppboxMarketingUiManager
         */
        @JvmStatic
        public fun getInstance(): AppboxMarketingUiManager {
            // The unlocked check returns an existing instance without taking the lock; repeating
            // the check inside synchronized keeps two threads racing on the first call from
            // creating two managers.
            return instance ?: synchronized(this) {
                instance ?: AppboxMarketingUiManager().also {
                    instance = it
                }
            }
        }
    }
}
