/*
 * Shows one segment as a title above a row of its selected labels, and reports taps on that row to
 * a registered listener. Each setSegment call rebuilds the inflated layout, sets the title, then
 * builds the label row through createSelectedLabels and setLabels.
 */
package jp.quavalor.appbox.marketing.sdk.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import jp.quavalor.appbox.marketing.sdk.R
import jp.quavalor.appbox.marketing.sdk.data.AppboxSegmentModel

open class AppboxMarketingSegmentView : FrameLayout {

    private var onValueClickListener: OnValueClickListener? = null

    interface OnValueClickListener {
        fun onClickValue(segment: AppboxSegmentModel.Segment)
    }

    @JvmOverloads
    constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0)
            : super(context, attributeSet, defStyleAttr)

    fun setSegment(segment: AppboxSegmentModel.Segment) {
        // Clearing first keeps repeated calls from stacking a second copy of the layout.
        removeAllViews()
        FrameLayout.inflate(context, R.layout.appbox_marketing_segment_view, this)

        findViewById<TextView>(R.id.appbox_user_segment_title_text_view).text = segment.name

        val labelContainer = findViewById<ViewGroup>(R.id.appbox_user_segment_selected_label_container)
        val labels = createSelectedLabels(segment)
        setLabels(labels, labelContainer)

        // The listener is read when the tap happens, so setOnValueClickListener may be called
        // before or after setSegment.
        labelContainer.setOnClickListener {
            onValueClickListener?.onClickValue(segment)
        }
    }

    private fun createSelectedLabels(segment: AppboxSegmentModel.Segment): List<String> {
        val labels = segment.selectedLabels
        if (labels.isEmpty()) {
            // The placeholder goes into the segment's own selectedLabels list, so it stays in the
            // model after this call.
            labels.add(context.getString(R.string.appbox_user_segment_un_selected))
        }
        return labels
    }

    private fun setLabels(labels: List<String>, labelContainer: ViewGroup) {
        val inflater = LayoutInflater.from(context)
        labels.forEachIndexed { index, label ->
            val labelTextView = inflater.inflate(R.layout.appbox_marketing_segment_option_selected_text,
                    labelContainer, false) as TextView
            labelTextView.text = label
            labelContainer.addView(labelTextView)

            // A divider follows every label except the last: three labels give label, divider,
            // label, divider, label.
            if (labels.size > 1 && index != labels.size - 1) {
                // 選択肢に区切り線を挿入する
                FrameLayout.inflate(context, R.layout.appbox_marketing_divider, labelContainer)
            }
        }
    }

    fun setOnValueClickListener(onValueClickListener: OnValueClickListener) {
        this.onValueClickListener = onValueClickListener
    }
}
