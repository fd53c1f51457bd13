/*
 * Shows a modal alert whose title and body come from string resource IDs, with a single OK button
 * that can also finish the host activity. newInstance stores the three values in the arguments
 * Bundle. The lazy properties read them back the first time onCreateDialog or onClickOk needs
 * them, so arguments must be set before the dialog is built. A press on OK goes from the button
 * listener through handleOkClick into onClickOk, which subclasses can override.
 */
package jp.quavalor.appbox.marketing.sdk.baseui.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment

/**
 * メッセージダイアログFragment
 */
open class AppboxMarketingMessageDialogFragment : DialogFragment() {
    companion object {
        @JvmStatic
        fun newInstance(@StringRes titleResourceId: Int, @StringRes bodyResourceId: Int, finishActivity: Boolean = false): AppboxMarketingMessageDialogFragment {
            // The values travel in arguments rather than in fields, so they are still there when
            // the system recreates the fragment.
            return AppboxMarketingMessageDialogFragment().apply {
                arguments = Bundle().apply {
                    putInt(KEY_TITLE_RESOURCE_ID, titleResourceId)
                    putInt(KEY_BODY_RESOURCE_ID, bodyResourceId)
                    putBoolean(KEY_FINISH_ACTIVITY, finishActivity)
                }
            }
        }
        const val TAG: String = "AppboxMarketingMessageDialogFragment"
        const val KEY_TITLE_RESOURCE_ID = "title_resource_id"
        const val KEY_BODY_RESOURCE_ID = "body_resource_id"
        const val KEY_FINISH_ACTIVITY = "finish_activity"
    }

    /**
     * タイトルリソースID
     */
    protected val titleResourceId: Int by lazy {
        // getInt returns 0 when the key is absent, so this exception is raised only when no
        // arguments Bundle was set at all.
        arguments?.getInt(KEY_TITLE_RESOURCE_ID) ?: throw IllegalArgumentException("タイトルを指定してください")
    }

    /**
     * 本文リソースID
     */
    protected val bodyResourceId: Int by lazy {
        arguments?.getInt(KEY_BODY_RESOURCE_ID) ?: throw IllegalArgumentException("本文を指定してください")
    }

    /**
     * The finish activity.
     */
    protected val finishActivity: Boolean by lazy {
        // A missing key or missing Bundle both give false, so by default pressing OK leaves the
        // activity running.
        arguments?.getBoolean(KEY_FINISH_ACTIVITY, false) ?: false
    }

    /**
     * OKを押した際の挙動
     */
    protected open fun onClickOk() {
        if (finishActivity) { activity?.finish() }
    }

    private fun handleOkClick(dialogInterface: DialogInterface, which: Int) {
        // The button index and dialog are not passed on; overrides of onClickOk see no difference
        // between callers.
        onClickOk()
    }

    //region / / Overrides / /

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
                .setTitle(titleResourceId)
                .setMessage(bodyResourceId)
                .setPositiveButton(android.R.string.ok) { dialogInterface: DialogInterface, which: Int -> handleOkClick(dialogInterface, which) }
                .create()
    }

    //endregion / / Overrides / /
}
