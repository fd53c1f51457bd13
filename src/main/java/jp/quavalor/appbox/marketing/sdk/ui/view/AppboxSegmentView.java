/*
 * Renders one segment as a title and a row of selected-value labels separated by dividers.
 * setSegment clears the view and rebuilds it from its layout, so it can be called again with
 * another segment. When the segment has no selected labels, a single unselected placeholder label
 * is shown instead. Taps on the label container are passed to the listener, which is read at click
 * time, so it can be set before or after setSegment.
 */
package jp.quavalor.appbox.marketing.sdk.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import jp.quavalor.appbox.marketing.sdk.R;
import jp.quavalor.appbox.marketing.sdk.data.AppboxSegmentModel;

@Deprecated
public class AppboxSegmentView extends FrameLayout {
  public AppboxSegmentView(@NonNull Context context) {
    super(context);
  }

  public AppboxSegmentView(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  public AppboxSegmentView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public void setSegment(@NonNull AppboxSegmentModel.Segment segment) {
    removeAllViews();
    // The static View.inflate attaches the layout to this view, so findViewById below finds its
    // children.
    inflate(getContext(), R.layout.appbox_marketing_segment_view, this);
    TextView titleTextView = findViewById(R.id.appbox_user_segment_title_text_view);
    titleTextView.setText(segment.name);

    ViewGroup container = findViewById(R.id.appbox_user_segment_selected_label_container);
    setLabels(createSelectedLabels(segment), container);
    container.setOnClickListener(v -> {
      if (onValueClickListener != null) {
        onValueClickListener.onValueClick(segment);
      }
    });
  }

  private List<String> createSelectedLabels(@NonNull AppboxSegmentModel.Segment segment) {
    List<String> selectedLabels = segment.getSelectedLabels();
    if (selectedLabels.isEmpty()) {
      // The placeholder text is added to the list returned by the segment, so an empty selection
      // still produces exactly one label.
      selectedLabels.add(getContext().getString(R.string.appbox_user_segment_un_selected));
    }
    return selectedLabels;
  }

  private void setLabels(List<String> labels, @NonNull ViewGroup container) {
    LayoutInflater layoutInflater = LayoutInflater.from(getContext());
    for (int index = 0; index < labels.size(); index++) {
      String labelText = labels.get(index);
      // Inflated unattached so the text can be set before addView, while the divider below
      // attaches directly.
      TextView labelTextView = (TextView) layoutInflater.inflate(R.layout.appbox_marketing_segment_option_selected_text, container, false);
      labelTextView.setText(labelText);
      container.addView(labelTextView);
      // A divider goes only between labels, never after the last one: three labels give label,
      // divider, label, divider, label.
      if (labels.size() > 0 && index != labels.size() - 1) {
        inflate(getContext(), R.layout.appbox_marketing_divider, container);
      }
    }
  }

  private OnValueClickListener onValueClickListener;
  public void setOnValueClickListener(OnValueClickListener onValueClickListener) {
    this.onValueClickListener = onValueClickListener;
  }

  public interface OnValueClickListener {
    void onValueClick(@NonNull AppboxSegmentModel.Segment segment);
  }
}
