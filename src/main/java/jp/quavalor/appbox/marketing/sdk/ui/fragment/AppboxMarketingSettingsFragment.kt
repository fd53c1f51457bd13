/*
 * Fills in the layout and the view ids that the base settings fragment uses to find its push,
 * location, segment and user-id rows, titles and checkboxes. It also supplies the screen's
 * actions: the location source dialog, the segment screen launch, and a reaction to preference
 * changes. The base class decides when these hooks run.
 */
package jp.quavalor.appbox.marketing.sdk.ui.fragment

import android.os.Build
import jp.quavalor.appbox.marketing.sdk.R
import jp.quavalor.appbox.marketing.sdk.baseui.fragment.AppboxMarketingBaseSettingsFragment
import jp.quavalor.appbox.marketing.sdk.ui.AppboxMarketingUiManager

open class AppboxMarketingSettingsFragment : AppboxMarketingBaseSettingsFragment() {
    companion object {
        @JvmStatic
        fun newInstance(
        ): AppboxMarketingSettingsFragment {
            return AppboxMarketingSettingsFragment()
        }
    }

    /**
     * The base class inflates this layout and finds the ids below inside it, so each returned id
     * must exist in that layout.
     */
    override val layoutRes: Int
        get() = R.layout.appbox_marketing_settings_fragment

    override fun getPushEnabledBlockId(): Int
        = R.id.appbox_marketing_push_layout
    override fun getPushEnabledRowId(): Int
        = R.id.appbox_marketing_push_check_layout
    override fun getPushEnabledCheckboxId(): Int
        = R.id.appbox_marketing_push_check
    override fun getPushReceiveSoundRowId(): Int
        = R.id.appbox_marketing_sound_enabled_layout
    override fun getPushReceiveSoundTitleId(): Int
        = R.id.appbox_marketing_sound_enabled_title_text
    override fun getPushReceiveSoundCheckboxId(): Int
        = R.id.appbox_marketing_sound_enabled_check
    override fun getPushReceiveVibrationRowId(): Int
        = R.id.appbox_marketing_vibration_enabled_layout
    override fun getPushReceiveVibrationTitleId(): Int
        = R.id.appbox_marketing_vibration_enabled_title_text
    override fun getPushReceiveVibrationCheckboxId(): Int
        = R.id.appbox_marketing_vibration_enabled_check
    override fun getNotificationAreaRowId(): Int
        = R.id.appbox_marketing_device_notification_layout
    override fun getNotificationAreaTitleId(): Int
        = R.id.appbox_marketing_device_notification_text

    override fun getLocationEnabledBlockId(): Int
        = R.id.appbox_marketing_location_layout
    override fun getLocationEnabledRowId(): Int
        = R.id.appbox_marketing_location_check_layout
    override fun getLocationEnabledCheckboxId(): Int
        = R.id.appbox_marketing_location_check
    override fun getLocationSourceRowId(): Int
        = R.id.appbox_marketing_location_mode_layout
    override fun getLocationSourceTitleId(): Int
        = R.id.appbox_marketing_location_mode_text

    override fun getUserSegmentEditRowId(): Int
        = R.id.appbox_marketing_segment_text_layout
    override fun getUserIdRowId(): Int
        = R.id.appbox_marketing_token_layout

    /**
     * The dialog is added to the child fragment manager, so it is tied to this fragment's
     * lifecycle.
     */
    override fun showLocationModeDialog() {
        childFragmentManager.beginTransaction()
            .add(AppboxMarketingLocationSourceDialogFragment(), "AppboxMarketingLocationSourceDialogFragment")
            .commit()
    }

    /**
     * Acts only when push is switched on on Android 13 (TIRAMISU) or later, where notification
     * posting needs the user's permission. Switching push off, or any other preference type, does
     * nothing here.
     */
    override fun onPreferenceChanged(type: PreferenceType?, enabled: Boolean) {
        if (enabled
            && PreferenceType.PUSH_ENABLED == type
            && Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT) {
            showAppNotificationSettingsDialog()
        }
    }

    /**
     * Opens the segment list screen as a separate activity, and its results are not passed back
     * here.
     */
    override fun onSegmentClick() {
        val context = requireContext()
        startActivity(AppboxMarketingUiManager.getSegmentIntent(context))
    }
}
