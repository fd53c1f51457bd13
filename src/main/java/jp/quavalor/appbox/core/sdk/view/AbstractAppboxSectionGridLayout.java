/*
 * Abstract GridLayout that shows a list of items as equal-width cells in a column count fixed by
 * the subclass. setItems clears the grid and sets its column and row counts. For each item it then
 * asks the subclass for a view, gives that view computed layout params and wires its click to
 * onClickElement. Subclasses supply the column count, cell height, margin, cell view and click
 * handling.
 */
package jp.quavalor.appbox.core.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;

import java.util.List;

import jp.quavalor.appbox.core.sdk.AppboxCoreUtil;

/**
 * セクションレイアウト
 * @param <T>
 */
public abstract class AbstractAppboxSectionGridLayout<T> extends GridLayout {
	public AbstractAppboxSectionGridLayout(Context context) {
		super(context);
	}

	public AbstractAppboxSectionGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AbstractAppboxSectionGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public abstract int getColumnSize();

	public abstract void onClickElement(T item);

	public abstract int getItemHeight();

	public abstract int getItemMargin();

	public abstract View createBlockLayout(T item);

	public void setItems(List<T> items) {
		// Fewer than two columns is rejected before any view is removed, so a failed call leaves
		// the earlier cells in place.
		if (getColumnSize() < 2) {
			throw new IllegalStateException("カラムサイズは2以上を指定してください");
		}
		// The cells of an earlier call are replaced.
		removeAllViews();
		setAlignmentMode(ALIGN_BOUNDS);
		setColumnCount(getColumnSize());
		// Rows are rounded up: 7 items in 3 columns give ceil(7/3) = 3 rows. An empty list gives 0
		// rows and no cells.
		setRowCount((int) Math.ceil((double) items.size() / getColumnCount()));

		for (int i = 0; i < items.size(); i++) {
			T e = items.get(i);
			View view = createBlockLayout(e);
			adjustMetrics(view, i);
			view.setOnClickListener((v) ->
			{
				// The lambda captures this loop's item, so each cell reports its own item.
				onClickElement(e);
			});
			addView(view);
		}
	}

	private void adjustMetrics(View view, int index) {
		int margin = getItemMargin();
		GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
		lp.height = getItemHeight();
		// The window width, minus one margin per gap including both outer edges, is split evenly.
		// A width of 1080 with margin 10 and 3 columns gives (1080 - 40) / 3 = 346 px; integer
		// division drops any remainder.
		lp.width = ((int) AppboxCoreUtil.getWindowWidth() - margin * (getColumnSize() + 1)) / getColumnSize();
		// Index 4 with 3 columns lands in column 1, row 1.
		lp.columnSpec = spec(index % getColumnSize());
		lp.rowSpec = spec(index / getColumnSize());
		lp.setGravity(Gravity.CENTER);

		// Only first-column cells get a left margin, and every cell gets right and bottom margins.
		// A row therefore holds columns + 1 horizontal margins, which matches the width formula.
		if (index % getColumnSize() == 0) {
			lp.setMargins(margin, 0, margin, margin);
		} else {
			lp.setMargins(0, 0, margin, margin);
		}
		view.setLayoutParams(lp);
	}

}
