/*
 * Shows the options of one segment as a single- or multi-choice list and returns the user's picks
 * to the screen that opened it. The segment arrives as a parcelable in the fragment arguments. Its
 * isMultiple flag sets the choice mode, and its selectedValueIds are checked again when the view
 * is created. On send, every option gets its isSet flag from the list's checked positions. All
 * options go back with the segment's keyId as the activity result, and then the activity finishes.
 */
package jp.quavalor.appbox.marketing.sdk.ui.fragment

import android.app.Activity.RESULT_OK
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ListView
import jp.quavalor.appbox.marketing.sdk.R
import jp.quavalor.appbox.marketing.sdk.baseui.fragment.AppboxMarketingBaseSegmentSelectFragment
import jp.quavalor.appbox.marketing.sdk.data.AppboxSegmentModel

open class AppboxMarketingSegmentSelectFragment : AppboxMarketingBaseSegmentSelectFragment() {
    companion object {
        /**
         * AppboxMarketingSegmentFragment reads KEY_KEY_ID and KEY_OPTION_RESULTS from the result
         * intent, so a change to either key must match on both sides.
         */
        const val KEY_SEGMENT = "KEY_SEGMENT"
        const val KEY_KEY_ID = "KEY_KEY_ID"
        const val KEY_OPTION_RESULTS = "KEY_OPTION_RESULTS"

        @JvmStatic
        fun newInstance(segment: AppboxSegmentModel.Segment): AppboxMarketingSegmentSelectFragment {
            val fragment = AppboxMarketingSegmentSelectFragment()
            val bundle = Bundle()
            bundle.putParcelable(KEY_SEGMENT, segment)
            fragment.arguments = bundle
            return fragment
        }
    }
    /**
     * Read on first use from the arguments that newInstance sets. A fragment built any other way
     * throws IllegalArgumentException here.
     */
    protected val segment: AppboxSegmentModel.Segment by lazy {
        arguments?.getParcelable<AppboxSegmentModel.Segment>(KEY_SEGMENT) ?: throw IllegalArgumentException("セグメントモデルが付与されていません")
    }

    protected val listView: ListView by lazy {
        requireView().findViewById(R.id.appbox_segment_select_list_view)
    }

    override fun getKeyId(): Int
        = segment.keyId

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.appbox_marketing_segment_select_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initLayout()
        showOptions()
    }

    protected open fun initLayout() {
        requireView().findViewById<ImageButton>(R.id.appbox_user_segment_select_button_send).setOnClickListener { onClickSend() }
    }

    /**
     * List positions match indexes in segment.options, and restoreChecked and onClickSend both
     * rely on that.
     */
    protected open fun showOptions() {
        val choiceMode =
            if (segment.isMultiple)
                ListView.CHOICE_MODE_MULTIPLE
            else
                ListView.CHOICE_MODE_SINGLE
        val itemLayoutId =
            if (segment.isMultiple)
                R.layout.appbox_marketing_info_list_item_mutiple_choice
            else
                R.layout.appbox_marketing_info_list_item_single_choice
        val items = segment.options.map { option -> option.name }
        listView.adapter = ArrayAdapter(requireContext(), itemLayoutId, items)
        listView.choiceMode = choiceMode
        restoreChecked()
    }

    /**
     * For each selected value id, this checks every option with that valueId and scrolls to it, so
     * the list ends near the last match found. In single-choice mode, ListView keeps only the last
     * checked position.
     */
    protected open fun restoreChecked() {
        segment.selectedValueIds.forEach { selectedValueId ->
            segment.options.forEachIndexed { index, option ->
                if (option.valueId == selectedValueId) {
                    listView.setItemChecked(index, true)
                    listView.smoothScrollToPosition(index)
                }
            }
        }
    }

    /**
     * Every option is returned, not only the checked ones, and isSet tells them apart. Unchecked
     * positions read false from the checked array. For example, with options A, B and C and
     * positions 0 and 2 checked, A and C get isSet true, B gets false, and all three are sent
     * back.
     */
    protected open fun onClickSend() {
        val results = ArrayList<AppboxSegmentModel.Option>()
        val checked = listView.checkedItemPositions
        segment.options.forEachIndexed { index, option ->
            option.isSet = checked.get(index)
            results.add(option)
        }
        activity?.let {
            // The extras are added to the activity's own launch intent, so any extras that intent
            // already holds are returned as well.
            it.setResult(RESULT_OK, it.intent.putParcelableArrayListExtra(KEY_OPTION_RESULTS, results).putExtra(KEY_KEY_ID, segment.keyId))
            it.finish()
        }
    }
}
