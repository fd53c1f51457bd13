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
    const val TAG = "AppboxMarketingLocationSourceDialogFragment"
  }

  /**
   * The base dialog reads its title and option labels from these string resource IDs.
   */
  override fun getTitleResId(): Int {
    return R.string.appbox_location_mode_title
  }

  override fun getLocationSourceTitleIdFused(): Int {
    return R.string.appbox_marketing_location_source_fused
  }

  @StringRes
  override fun getLocationSourceTitleIdWifi(): Int {
    return R.string.appbox_marketing_location_source_wifi
  }

  @StringRes
  override fun getLocationSourceTitleIdBluetooth(): Int {
    // The Bluetooth option uses the iBeacon label.
    return R.string.appbox_marketing_location_source_iBeacon
  }
}
