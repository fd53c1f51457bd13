package jp.quavalor.appbox.marketing.sdk.baseui.fragment

import android.app.Dialog
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import jp.quavalor.appbox.marketing.sdk.common.AppboxMarketingDialogHelper

/**
 * Shows the dialog that AppboxMarketingDialogHelper builds from the activity it is attached to and
 * the dialog type supplied at construction. The type is kept in the arguments, so the system can
 * create the fragment again.
 */
class AppboxMarketingDialogFragment() : DialogFragment() {

    constructor(dialogType: Int) : this() {
        arguments = Bundle().apply { putInt(DIALOG_TYPE, dialogType) }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AppboxMarketingDialogHelper.show(requireActivity(), requireArguments().getInt(DIALOG_TYPE))
    }

    companion object {
        private const val DIALOG_TYPE = "dialog_type"
    }
}
