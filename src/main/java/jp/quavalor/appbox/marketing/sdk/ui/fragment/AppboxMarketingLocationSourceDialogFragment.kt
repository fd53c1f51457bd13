/*
 * Gives the base location-source dialog its string resource ids: one for the title and one each
 * for the fused, Wi-Fi and Bluetooth source labels.
 */
package jp.quavalor.appbox.marketing.sdk.ui.fragment

import androidx.annotation.StringRes

import jp.quavalor.appbox.marketing.sdk.R
import jp.quavalor.appbox.marketing.sdk.baseui.fragment.AppboxMarketingBaseLocationSourceDialogFragment

/**
 * 位置情報サービスの選択ダイアログのFragmentです。
 *
 */
open class AppboxMarketingLocationSourceDialogFragment : AppboxMarketingBaseLocationSourceDialogFragment() {

  companion object {
    /**
     * A fixed tag that callers can use to show this dialog or find it again.
     */
    const val TAG = "AppboxMarketingLocationSourceDialogFragment"
  }

  override val titleResId: Int get() {
    return R.string.appbox_location_mode_title
  }

  override val locationSourceTitleIdFused: Int get() {
    return R.string.appbox_marketing_location_source_fused
  }

  @get:StringRes
  override val locationSourceTitleIdWifi: Int get() {
    return R.string.appbox_marketing_location_source_wifi
  }

  @get:StringRes
  override val locationSourceTitleIdBluetooth: Int get() {
    return R.string.appbox_marketing_location_source_iBeacon
  }
}
