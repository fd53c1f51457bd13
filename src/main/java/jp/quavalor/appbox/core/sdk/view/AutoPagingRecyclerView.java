/*
 * RecyclerView that calls an OnPageEndListener when a scroll leaves the last adapter item fully
 * visible. Every constructor runs init, which registers a scroll listener. On each scroll, that
 * listener caches the layout manager once it is a LinearLayoutManager and checks whether the end
 * is reached. The listener can fire on several scroll callbacks in a row while the end stays
 * visible.
 */
package jp.quavalor.appbox.core.sdk.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * ページング処理可能なRecyclerView
 */
public class AutoPagingRecyclerView extends RecyclerView {

	private OnPageEndListener onPageEndListener;
	private LinearLayoutManager linearLayoutManager;

	public AutoPagingRecyclerView(Context context) {
		super(context);
		init();
	}

	public AutoPagingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AutoPagingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public interface OnPageEndListener {
		void onPageEnd();
	}

	public void setOnPageEndListener(OnPageEndListener listener) {
		this.onPageEndListener = listener;
	}

	private void init() {
		// setOnScrollListener holds a single listener, so a later call to it would replace this
		// one and stop the page-end checks.
		setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// The lookup happens here, not in init, because no layout manager may be set yet
				// during construction.
				findLinearLayoutManager();

				if (null != onPageEndListener) {
					if (isScrollEnd()) {
						onPageEndListener.onPageEnd();
					}
				}
			}
		});
	}

	private void findLinearLayoutManager() {
		// Once cached, the manager is not looked up again, so a layout manager swapped in later is
		// not seen.
		if (null != linearLayoutManager) {
			return;
		}
		LayoutManager lm = getLayoutManager();
		if (!(lm instanceof LinearLayoutManager)) {
			return;
		}
		linearLayoutManager = ((LinearLayoutManager) lm);
	}

	private boolean isScrollEnd() {
		if (null == linearLayoutManager) {
			return false;
		}
		Adapter adapter = getAdapter();
		if (adapter == null) {
			return false;
		}
		int itemCount = adapter.getItemCount();
		// An empty adapter never counts as the end, so an empty list does not trigger the
		// listener.
		if (0 == itemCount) {
			return false;
		}
		// With 20 items, the end is reached when position 19 is completely visible; a partly
		// visible last item does not count. The call returns NO_POSITION (-1) when no item is
		// fully visible, and that never equals itemCount - 1 here, because itemCount is at least
		// 1.
		return linearLayoutManager.findLastCompletelyVisibleItemPosition() == itemCount - 1;
	}
}
