package jp.quavalor.appbox.marketing.sdk.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import jp.quavalor.appbox.marketing.sdk.R
import jp.quavalor.appbox.marketing.sdk.data.AppboxSegmentModel
import jp.quavalor.appbox.marketing.sdk.ui.view.AppboxMarketingSegmentView

/**
 * ArrayAdapter for Segment List.
 *
 */
public class AppboxMarketingSegmentAdapter
/**
 * Constructor
 *
 * @param context Context.
 */
internal constructor(
    context: Context,
    segments: List<AppboxSegmentModel.Segment>,
    onValueClickListener: AppboxMarketingSegmentView.OnValueClickListener
) : ArrayAdapter<AppboxSegmentModel.Segment>(context, 0, segments) {
    /** LayoutInflater. */
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /** SegmentValueOnClickListener */
    private val onValueClickListener: AppboxMarketingSegmentView.OnValueClickListener

    // Initialize.
    init {
        // getView inflates appbox_marketing_segment_item itself rather than using the 0 resource
        // passed to ArrayAdapter.
        this.onValueClickListener = onValueClickListener
    }

    /**
     * Get View.
     *
     * @param position Item position.
     * @param convertView Current View.
     * @param parent Parent View.
     *
     * @return View
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Get the layout.
        val view = (convertView ?: inflater.inflate(R.layout.appbox_marketing_segment_item, parent, false)) as AppboxMarketingSegmentView

        // Get the content.
        val segment = getItem(position)

        // Bind the view.
        segment?.let {
            // The row layout's root must be AppboxMarketingSegmentView or the cast above throws.
            // The listener is set before the segment on every bind, recycled views included.
            view.setOnValueClickListener(onValueClickListener)
            view.setSegment(it)
        }

        return view

    }
}
