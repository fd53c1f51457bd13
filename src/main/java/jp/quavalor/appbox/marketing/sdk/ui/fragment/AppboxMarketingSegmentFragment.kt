/*
 * Shows the user's segments in a list and lets the user pick options for each one on a separate
 * select screen. The user then sends the result or cancels. The base class loads the segments and
 * calls onLoadSegments, which binds an adapter that sends row clicks to onClickItem. onClickItem
 * opens the select screen, and its answer comes back through segmentSelectLauncher into
 * applySelectedOption. That method changes the shared getSegments() entries in place and refreshes
 * the list. The send button turns itself off when tapped and comes back on in onPostSend; a
 * successful send or a cancel closes the hosting activity.
 */
package jp.quavalor.appbox.marketing.sdk.ui.fragment

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import jp.quavalor.appbox.marketing.sdk.R
import jp.quavalor.appbox.marketing.sdk.baseui.fragment.AppboxMarketingBaseSegmentFragment
import jp.quavalor.appbox.marketing.sdk.baseui.fragment.AppboxMarketingMessageDialogFragment
import jp.quavalor.appbox.marketing.sdk.data.AppboxSegmentModel
import jp.quavalor.appbox.marketing.sdk.ui.AppboxMarketingUiManager
import jp.quavalor.appbox.marketing.sdk.ui.adapter.AppboxMarketingSegmentAdapter
import jp.quavalor.appbox.marketing.sdk.ui.view.AppboxMarketingSegmentView

open class AppboxMarketingSegmentFragment : AppboxMarketingBaseSegmentFragment() {
    companion object {
        @JvmStatic
        fun newInstance(
        ): AppboxMarketingSegmentFragment {
            return AppboxMarketingSegmentFragment()
        }
    }

    /**
     * Found lazily inside the inflated view, so it must not be read before onCreateView has
     * returned, because requireView throws until then.
     */
    protected val sendButton: Button by lazy {
        requireView().findViewById(R.id.appbox_user_segment_send_button)
    }

    // Receives the options chosen on the segment select screen
    protected val segmentSelectLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { activityResult: ActivityResult ->
            if (activityResult.resultCode == RESULT_OK) {
                // Only a RESULT_OK answer that carries data is applied, so a cancelled select
                // screen leaves the segments unchanged. A missing key id falls back to 0, which
                // matches only a segment whose keyId is 0. The launcher is registered as a field
                // initializer because the Activity Result API needs registration before the
                // fragment is started.
                activityResult.data?.let { data ->
                    val keyId = data.getIntExtra(AppboxMarketingSegmentSelectFragment.KEY_KEY_ID, 0)
                    val optionResults = data.getParcelableArrayListExtra<AppboxSegmentModel.Option>(AppboxMarketingSegmentSelectFragment.KEY_OPTION_RESULTS)
                        as List<AppboxSegmentModel.Option>
                    applySelectedOption(keyId, optionResults)
                }
            }
        }

    protected val listView: ListView by lazy {
        requireView().findViewById(R.id.appbox_user_segment_list_view)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.appbox_marketing_segment_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initLayout()
    }

    /**
     * The argument is ignored, and the list comes from getSegments(). An empty list counts as a
     * load failure: a dialog is shown, no adapter is set, and the send button stays as the layout
     * left it.
     */
    override fun onLoadSegments(segmentModel: AppboxSegmentModel?) {
        if (getSegments().isEmpty()) {
            showMessageDialog(R.string.appbox_user_segment_load_failed_dialog_title, R.string.appbox_user_segment_load_failed_dialog_message)
            return
        }
        // The anonymous listener sends row clicks to onClickItem, so subclasses that override that
        // hook receive them.
        listView.adapter = createAdapter(getSegments(), object: AppboxMarketingSegmentView.OnValueClickListener {
            override fun onClickValue(segment: AppboxSegmentModel.Segment) {
                this@AppboxMarketingSegmentFragment.onClickItem(segment)
            }
        })
        sendButton.isEnabled = true
    }

    protected open fun createAdapter(segments: List<AppboxSegmentModel.Segment>, onClickItem: AppboxMarketingSegmentView.OnValueClickListener): AppboxMarketingSegmentAdapter {
        return AppboxMarketingSegmentAdapter(requireContext(), segments, onClickItem)
    }

    /**
     * Turns back on the button that initLayout's click handler turned off, so a failed send can be
     * tried again. On success the hosting activity closes instead.
     */
    override fun onPostSend(isSuccess: Boolean) {
        sendButton.isEnabled = true
        if (isSuccess) {
            activity?.finish()
        } else {
            showMessageDialog(R.string.appbox_user_segment_update_failed_dialog_title, R.string.appbox_user_segment_update_failed_dialog_message)
        }
    }
    override fun onPostCancel() {
        activity?.finish()
    }

    /**
     * The select screen's answer arrives asynchronously through segmentSelectLauncher, not as a
     * return value.
     */
    protected open fun onClickItem(segment: AppboxSegmentModel.Segment) {
        segmentSelectLauncher.launch(AppboxMarketingUiManager.getSegmentSelectIntent(requireContext(), segment))
    }

    protected open fun initLayout() {
        // Turning the button off before onClickSend blocks repeated taps while a send is in
        // flight, and only onPostSend turns it back on.
        sendButton.setOnClickListener {
            sendButton.isEnabled = false
            onClickSend()
        }
        requireView().findViewById<Button>(R.id.appbox_user_segment_cancel_button).setOnClickListener {
            onClickCancel()
        }
    }

    /**
     * Replaces the options of every segment whose keyId equals the returned id. For example, keyId
     * 3 updates only segments with keyId 3, and an unknown id changes nothing. The refresh uses
     * the adapter set in onLoadSegments.
     */
    protected open fun applySelectedOption(keyId: Int, optionResults: List<AppboxSegmentModel.Option>) {
        getSegments().forEach {
            if (keyId == it.keyId) {
                it.options = optionResults
            }
        }
        (listView.adapter as AppboxMarketingSegmentAdapter).notifyDataSetChanged()
    }

    /**
     * Dialogs go to the child fragment manager under one fixed tag, so they are tied to this
     * fragment's lifecycle.
     */
    protected open fun showMessageDialog(
        @StringRes title: Int,
        @StringRes body: Int
    ) {
        childFragmentManager.beginTransaction()
            .add(AppboxMarketingMessageDialogFragment.newInstance(title, body, true), "AppboxMarketingMessageDialogFragment")
            .commit()
    }
}
