package jp.quavalor.appbox.marketing.sdk.baseui.fragment

import android.app.Dialog
import android.os.Bundle

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

import jp.quavalor.appbox.marketing.sdk.common.AppboxMarketingDialogHelper

/**
 * Shows the dialog that AppboxMarketingDialogHelper builds from the activity and dialog type
 * supplied at construction.
 */
class AppboxMarketingDialogFragment(
    private val activity: FragmentActivity,
    private val dialogType: Int
) : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AppboxMarketingDialogHelper.show(activity, dialogType)
    }
}
