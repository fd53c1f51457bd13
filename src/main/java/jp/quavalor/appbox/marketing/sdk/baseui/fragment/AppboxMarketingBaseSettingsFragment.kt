/*
 * Base for a settings screen. Subclasses supply a layout and the ids of its rows, titles,
 * checkboxes and blocks. This class inflates the layout, wires row clicks, and keeps checked and
 * enabled states in step with AppboxSettingUtils. After the view is created, bindRows sets up the
 * push, location and user rows, then reads every stored value into the views. Push and location
 * toggles go through asynchronous setters and redraw only after a true result. Sound and vibration
 * are set directly and their checkbox is updated at once. Every view lookup tolerates a missing
 * id, so a layout may leave out any row.
 */
package jp.quavalor.appbox.marketing.sdk.baseui.fragment

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.core.content.PermissionChecker
import androidx.fragment.app.Fragment

import jp.quavalor.appbox.core.sdk.AppboxCore
import jp.quavalor.appbox.core.sdk.AppboxCoreUtil
import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncCallback
import jp.quavalor.appbox.core.sdk.model.AppboxError
import jp.quavalor.appbox.marketing.sdk.AppboxMarketingUiUtils
import jp.quavalor.appbox.marketing.sdk.AppboxSettingUtils
import jp.quavalor.appbox.marketing.sdk.common.AppUtils
import jp.quavalor.appbox.marketing.sdk.common.AppboxMarketingDialogHelper
import jp.quavalor.appbox.marketing.sdk.common.FeatureFlags

/**
 * 設定画面を実装するための共通基盤クラス。
 * UIの具体的な実装（TextView や CheckBox のレイアウト）は、各アプリ（リファレンス実装）側で行います。
 */
abstract class AppboxMarketingBaseSettingsFragment : Fragment() {
    /** 変更された設定の種類。 */
    enum class PreferenceType {
        /**
         * Passed to onPreferenceChanged after a push or location toggle succeeds, together with
         * the value that was requested.
         */
        PUSH_ENABLED, LOCATION_ENABLED
    }

    // region Dialog tag
    companion object {
        /**
         * Tag under which showAppNotificationSettingsDialog adds its dialog to the child fragment
         * manager.
         */
        const val TAG_APP_NOTIFICATION_DIALOG: String = "app_notification_dialog"
    }
    // endregion

    // region Override requirements
    /**
     * 表示対象の Settings layout resource id。
     *
     * @return レイアウトリソース id。
     */
    abstract val layoutRes: Int

    /**
     * Push 有効行の ViewGroup id（クリック領域）。
     *
     * @return ViewGroup id。
     */
    abstract fun getPushEnabledRowId(): Int

    /**
     * Push 有効チェックボックスの id。
     *
     * @return CheckBox id。
     */
    abstract fun getPushEnabledCheckboxId(): Int

    /**
     * 通知エリア行の ViewGroup id。
     *
     * @return ViewGroup id。
     */
    abstract fun getNotificationAreaRowId(): Int

    /**
     * 通知エリアタイトルの TextView id。
     *
     * @return TextView id。
     */
    abstract fun getNotificationAreaTitleId(): Int

    /**
     * 音設定を操作する行の id。
     *
     * @return ViewGroup id。
     */
    abstract fun getPushReceiveSoundRowId(): Int

    /**
     * 音設定の表示タイトルの id。
     *
     * @return TextView id。
     */
    abstract fun getPushReceiveSoundTitleId(): Int

    /**
     * 音設定チェックボックスの id。
     *
     * @return CheckBox id。
     */
    abstract fun getPushReceiveSoundCheckboxId(): Int

    /**
     * バイブ設定を操作する行の id。
     *
     * @return ViewGroup id。
     */
    abstract fun getPushReceiveVibrationRowId(): Int

    /**
     * バイブ設定の表示タイトルの id。
     *
     * @return TextView id。
     */
    abstract fun getPushReceiveVibrationTitleId(): Int

    /**
     * バイブ設定チェックボックスの id。
     *
     * @return CheckBox id。
     */
    abstract fun getPushReceiveVibrationCheckboxId(): Int

    /**
     * プッシュブロックの id。
     *
     * @return ViewGroup id。
     */
    abstract fun getPushEnabledBlockId(): Int

    /**
     * Location 有効行の ViewGroup id。
     *
     * @return ViewGroup id。
     */
    abstract fun getLocationEnabledRowId(): Int

    /**
     * Location 有効チェックボックスの id。
     *
     * @return CheckBox id。
     */
    abstract fun getLocationEnabledCheckboxId(): Int

    /**
     * LocationSourceの行id。
     *
     * @return ViewGroup の id。
     */
    abstract fun getLocationSourceRowId(): Int

    /**
     * LocationSourceのタイトル id。
     *
     * @return TextView の id。
     */
    abstract fun getLocationSourceTitleId(): Int

    /**
     * Location ブロックの id。
     *
     * @return ViewGroup id。
     */
    abstract fun getLocationEnabledBlockId(): Int

    /**
     * UserId 編集行の id。
     *
     * @return ViewGroup の id。
     */
    abstract fun getUserIdRowId(): Int

    /**
     * セグメント編集行の id。
     *
     * @return ViewGroup の id。
     */
    abstract fun getUserSegmentEditRowId(): Int

    /**
     * セグメント編集行がクリックされた際に呼び出されます。
     */
    abstract fun onSegmentClick()

    /**
     * プッシュ/ロケーション設定変更時のコールバック。
     *
     * @param type    変更された設定の種類。
     * @param enabled 新しい状態。
     */
    abstract fun onPreferenceChanged(type: PreferenceType?, enabled: Boolean)

    /**
     * 位置情報モード変更ダイアログを表示します。
     */
    abstract fun showLocationModeDialog()
    // endregion

    // region Lifecycle
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The layout is inflated with attachToRoot false. The container only supplies layout
        // parameters, and the fragment machinery attaches the returned view.
        return inflater.inflate(this.layoutRes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Binding happens here rather than in onCreateView because every setup step looks rows up
        // through requireView.
        bindRows()
    }
    // endregion

    // region Bind / setup
    /**
     * Push / Location / User など、設定行のクリック処理を紐づけます。
     */
    private fun bindRows() {
        setupPushRows()
        setupLocationRows()
        setupUserRows()
        // Must run after the setup steps. setOnClickListener makes a row clickable, and
        // refreshPushState and refreshLocationState then set clickable back to false when the
        // feature is off. In the reverse order, every wired row would stay tappable regardless of
        // state.
        refreshCheckboxes()
    }

    /**
     * Push 設定関連の行を描画し、クリックリスナーを設定します。
     */
    private fun setupPushRows() {
        // The whole push section is skipped when the flag is off or privacy control is denied. In
        // that case the rows keep the visibility the layout gave them and get no listeners.
        if (FeatureFlags.isPushSettingsEnabled(requireContext())) {
            val isPrivacyControlDenied: Boolean = AppboxCore.checkPrivacyControlDenied(requireContext())
            if (isPrivacyControlDenied) {
                return
            }
            // Push 有効行のクリックを有効化
            var visibility: Int = View.GONE
            val pushEnabledRowView: ViewGroup? = requireView().findViewById(this.getPushEnabledRowId())
            if (pushEnabledRowView != null) {
                pushEnabledRowView.setOnClickListener(View.OnClickListener { view -> togglePushEnabled() })
                pushEnabledRowView.setVisibility(View.VISIBLE)
                visibility = View.VISIBLE
            }
            // 通知チャンネル対応の有無で表示する項目を切り替え
            if (AppUtils.isNotificationChannelSupported()) {
                // With notification channel support, one row opens the system channel settings in
                // place of separate sound and vibration rows.
                val notificationAreaRowView: ViewGroup? = requireView().findViewById(this.getNotificationAreaRowId())
                if (notificationAreaRowView != null) {
                    notificationAreaRowView.setOnClickListener(View.OnClickListener { view -> openChannelNotificationSettings() })
                    notificationAreaRowView.setVisibility(View.VISIBLE)
                    visibility = View.VISIBLE
                }
            } else {
                // Without channel support, sound and vibration are stored settings toggled from
                // their own rows.
                val soundRowView: ViewGroup? = requireView().findViewById(this.getPushReceiveSoundRowId())
                if (soundRowView != null) {
                    soundRowView.setOnClickListener(View.OnClickListener { view -> toggleSound() })
                    soundRowView.setVisibility(View.VISIBLE)
                    visibility = View.VISIBLE
                }
                val vibrationRowView: ViewGroup? = requireView().findViewById(this.getPushReceiveVibrationRowId())
                if (vibrationRowView != null) {
                    vibrationRowView.setOnClickListener(View.OnClickListener { view -> toggleVibration() })
                    vibrationRowView.setVisibility(View.VISIBLE)
                    visibility = View.VISIBLE
                }
            }
            // The block becomes VISIBLE only if at least one push row was found above. For
            // example, a layout with the block but none of the rows gets the block set to GONE.
            val group: ViewGroup? = requireView().findViewById(this.getPushEnabledBlockId())
            if (group != null) {
                group.setVisibility(visibility)
            }
        }
    }

    /**
     * Location 設定行を描画し、クリックリスナーを設定します。
     */
    private fun setupLocationRows() {
        // Skipped under the same two conditions as the push section.
        if (FeatureFlags.isLocationSettingsEnabled(requireContext())) {
            val isPrivacyControlDenied: Boolean = AppboxCore.checkPrivacyControlDenied(requireContext())
            if (isPrivacyControlDenied) {
                return
            }
            // Location 有効行の描画
            val locationEnabledRowView: ViewGroup? = requireView().findViewById(this.getLocationEnabledRowId())
            if (locationEnabledRowView != null) {
                locationEnabledRowView.setOnClickListener(View.OnClickListener { view -> toggleLocationEnabled() })
                locationEnabledRowView.setVisibility(View.VISIBLE)
            }
            // 位置情報モード行
            val locationSourceRowView: ViewGroup? = requireView().findViewById(this.getLocationSourceRowId())
            if (locationSourceRowView != null) {
                locationSourceRowView.setOnClickListener(View.OnClickListener { view -> showLocationModeDialog() })
                locationSourceRowView.setVisibility(View.VISIBLE)
            }
            val blockView: ViewGroup? = requireView().findViewById(this.getLocationEnabledBlockId())
            if (blockView != null) {
                // Unlike the push block, this one is shown whether or not any location row was
                // found.
                blockView.setVisibility(View.VISIBLE)
            }
        }
    }

    /**
     * user_id / セグメント行を描画し、クリックリスナーを設定します。
     */
    private fun setupUserRows() {
        // UserId 編集行
        val userIdRowView: ViewGroup? = requireView().findViewById(this.getUserIdRowId())
        // Wired before the privacy check below, so the user id row stays clickable even when
        // privacy control is denied. Its visibility is not changed here.
        userIdRowView?.setOnClickListener(View.OnClickListener {
            AppboxMarketingDialogHelper.show(this@AppboxMarketingBaseSettingsFragment.getActivity(), 8)
        })
        // セグメント編集行
        if (AppboxCore.checkPrivacyControlDenied(requireContext())) {
            // When privacy control is denied, the segment row gets no listener and keeps its
            // layout visibility.
            return
        }
        // The segment row is wired only when this named feature flag is enabled.
        if (FeatureFlags.isEnabled(requireContext(), "APPBOX_USES_SEGMENT_SETTINGS")) {
            val segmentEditView: ViewGroup? = requireView().findViewById(this.getUserSegmentEditRowId())
            if (segmentEditView != null) {
                segmentEditView.setOnClickListener(View.OnClickListener { view -> onSegmentClick() })
                segmentEditView.setVisibility(View.VISIBLE)
            }
        }
    }

    // endregion
    // region Click handlers
    /**
     * Push 有効設定をトグルします。
     */
    private fun togglePushEnabled() {
        // The requested value is the inverse of the stored one at tap time. It is captured for the
        // callback, so onPreferenceChanged reports what was requested rather than a re-read value.
        val nextEnabled = !AppboxSettingUtils.isPushEnabled(requireContext())

        // The UI is refreshed and the subclass notified only when the result is true, and only on
        // the UI thread while the view exists. A false result or an error leaves the UI as it was.
        AppboxSettingUtils.setPushEnabled(requireContext(), nextEnabled,
            object : AppboxAsyncCallback<Boolean> {
                override fun onComplete(result: Boolean) {
                    if (result) {
                        AppboxCoreUtil.runOnUiThread(
                            object : Runnable {
                                override fun run() {
                                    // The screen may have been left before the reply came.
                                    if (view == null) return
                                    // Re-reads the stored value instead of using nextEnabled, so
                                    // the checkbox and sub-row states follow what
                                    // AppboxSettingUtils now holds.
                                    refreshPushState()
                                    onPreferenceChanged(PreferenceType.PUSH_ENABLED, nextEnabled)
                                }
                            })
                    }
                }

                override fun onError(error: AppboxError?) {
                    // no-op
                }
            })
    }

    /**
     * チャンネル通知設定画面を表示します。
     */
    private fun openChannelNotificationSettings() {
        AppboxMarketingUiUtils.showChannelNotificationSettings(requireContext())
    }

    /**
     * 音設定をトグルします。
     */
    private fun toggleSound() {
        // The setter is synchronous and no callback is given. The checkbox is set to the requested
        // value straight away, and onPreferenceChanged is not called for sound or vibration.
        val nextSound = !AppboxSettingUtils.isSoundEnabled(requireContext())
        AppboxSettingUtils.setSoundEnabled(requireContext(), nextSound)
        val soundCheckboxView: CheckBox? = requireView().findViewById(this.getPushReceiveSoundCheckboxId())
        if (soundCheckboxView != null) {
            soundCheckboxView.setChecked(nextSound)
        }
    }

    /**
     * バイブ設定をトグルします。
     */
    private fun toggleVibration() {
        // Same pattern as toggleSound, using the vibration setting and checkbox.
        val nextVibration = !AppboxSettingUtils.isVibrationEnabled(requireContext())
        AppboxSettingUtils.setVibrationEnabled(requireContext(), nextVibration)
        val vibrationCheckboxView: CheckBox? = requireView().findViewById(this.getPushReceiveVibrationCheckboxId())
        if (vibrationCheckboxView != null) {
            vibrationCheckboxView.setChecked(nextVibration)
        }
    }

    /**
     * 位置情報の有効設定状態をトグルします。
     */
    private fun toggleLocationEnabled() {
        // Mirrors togglePushEnabled: the UI changes only on a true result. The callback applies
        // the same view-exists guard before redrawing and notifying the subclass.
        val nextEnabled = !AppboxSettingUtils.isLocationEnabled(requireContext())
        AppboxSettingUtils.setLocationEnabled(requireContext(), nextEnabled,
            object : AppboxAsyncCallback<Boolean> {
                override fun onComplete(result: Boolean) {
                    if (result) {
                        AppboxCoreUtil.runOnUiThread(
                            object : Runnable {
                                override fun run() {
                                    // Same guard as in togglePushEnabled.
                                    if (view == null) return
                                    refreshLocationState()
                                    onPreferenceChanged(PreferenceType.LOCATION_ENABLED, nextEnabled)
                                }
                            })
                    }
                }

                override fun onError(error: AppboxError?) {
                    // no-op
                }
            })
    }

    // endregion
    // region UI state
    /**
     * Push / Location / Sound / Vibration の状態を UI に反映します。
     */
    private fun refreshCheckboxes() {
        // Push and location go through their own refresh methods, which also update the sub-rows.
        // Sound and vibration only need their checkbox set.
        refreshPushState()
        refreshLocationState()
        val soundCheckboxView: CheckBox? = requireView().findViewById(this.getPushReceiveSoundCheckboxId())
        if (soundCheckboxView != null) {
            soundCheckboxView.setChecked(AppboxSettingUtils.isSoundEnabled(requireContext()))
        }
        val vibrationCheckboxView: CheckBox? = requireView().findViewById(this.getPushReceiveVibrationCheckboxId())
        if (vibrationCheckboxView != null) {
            vibrationCheckboxView.setChecked(AppboxSettingUtils.isVibrationEnabled(requireContext()))
        }
    }

    /**
     * Push 関連の行と操作状態（有効/無効）を描画します。
     */
    private fun refreshPushState() {
        // This one value drives the checkbox, the clickability of the sound, vibration and
        // notification-area rows, and the enabled state of their titles. For example, with push
        // off, the sound row stops taking taps and its title is shown disabled.
        val pushEnabled = AppboxSettingUtils.isPushEnabled(requireContext())
        // Push 有効チェックを反映
        val pushCheckboxView: CheckBox? = requireView().findViewById(this.getPushEnabledCheckboxId())
        if (pushCheckboxView != null) {
            pushCheckboxView.setChecked(pushEnabled)
        }
        // 下位行が押下可能かを、Push 有効状態に応じて更新
        val soundRowView: ViewGroup? = requireView().findViewById(this.getPushReceiveSoundRowId())
        if (soundRowView != null) {
            // A row made non-clickable keeps its listener but no longer responds to taps. Setting
            // it back to true re-enables the listener wired in setupPushRows.
            soundRowView.setClickable(pushEnabled)
        }
        val soundTitleView: TextView? = requireView().findViewById(this.getPushReceiveSoundTitleId())
        if (soundTitleView != null) {
            soundTitleView.setEnabled(pushEnabled)
        }
        val vibrationRowView: ViewGroup? = requireView().findViewById(this.getPushReceiveVibrationRowId())
        if (vibrationRowView != null) {
            vibrationRowView.setClickable(pushEnabled)
        }
        val vibrationTitleView: TextView? = requireView().findViewById(this.getPushReceiveVibrationTitleId())
        if (vibrationTitleView != null) {
            vibrationTitleView.setEnabled(pushEnabled)
        }
        // The notification-area row follows push state too, even on devices where setupPushRows
        // showed the sound and vibration rows instead.
        val notificationAreaRowView: ViewGroup? = requireView().findViewById(this.getNotificationAreaRowId())
        if (notificationAreaRowView != null) {
            notificationAreaRowView.setClickable(pushEnabled)
        }
        val notificationAreaTitleView: TextView? = requireView().findViewById(this.getNotificationAreaTitleId())
        if (notificationAreaTitleView != null) {
            notificationAreaTitleView.setEnabled(pushEnabled)
        }
    }

    /**
     * Location 関連の行と操作状態（有効/無効）を描画します。
     */
    private fun refreshLocationState() {
        // The location enabled value drives the checkbox, the clickability of the location source
        // row and the enabled state of its title. With location off, the mode dialog row stops
        // taking taps.
        val locationEnabled = AppboxSettingUtils.isLocationEnabled(requireContext())
        // Location 有効チェックを反映
        val locationCheckboxView: CheckBox? = requireView().findViewById(this.getLocationEnabledCheckboxId())
        if (locationCheckboxView != null) {
            locationCheckboxView.setChecked(locationEnabled)
        }
        // 下位行が押下可能かを、位置情報設定状況の変化に応じて更新
        val locationSourceRowView: ViewGroup? = requireView().findViewById(this.getLocationSourceRowId())
        if (locationSourceRowView != null) {
            locationSourceRowView.setClickable(locationEnabled)
        }
        val locationSourceTitleView: TextView? = requireView().findViewById(this.getLocationSourceTitleId())
        if (locationSourceTitleView != null) {
            locationSourceTitleView.setEnabled(locationEnabled)
        }
    }

    // endregion

    open fun showAppNotificationSettingsDialog() {
        // Nothing is shown once POST_NOTIFICATIONS is already granted. The method is open, so
        // subclasses can change when or how the dialog appears.
        if (PermissionChecker.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS)
            == PermissionChecker.PERMISSION_GRANTED) {
            return
        }
        val activity = this.getActivity()
        if (activity != null) {
            // Added through the child fragment manager under the tag, so the dialog belongs to
            // this fragment. It is added only while an activity is attached.
            getChildFragmentManager().beginTransaction()
                .add(
                    AppboxMarketingDialogFragment(
                        15
                    ),
                    TAG_APP_NOTIFICATION_DIALOG
                )
                .commit()
        }
    }
}
