/*
 * Abstract row view that shows a label and a value from an AppboxInfoSectionItem; tapping the
 * value opens something chosen by the item's type. The constructor inflates the subclass layout
 * into this view and finds both text views by subclass ids. setSectionItem must run before a tap,
 * because the click handler reads the stored item to build the intent. URL_IN goes to the
 * subclass's in-app browser intent, and the other link types go to an ACTION_VIEW intent.
 */
package jp.quavalor.appbox.core.sdk.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

import jp.quavalor.appbox.core.sdk.model.AppboxInfoSectionItem;

public abstract class AppboxInfoSectionItemView extends LinearLayout implements View.OnClickListener {
	private TextView labelTextView;
	private TextView valueTextView;
	private AppboxInfoSectionItem sectionItem;

	public AppboxInfoSectionItemView(Context context) {
		super(context);
		init();
	}

	public AppboxInfoSectionItemView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AppboxInfoSectionItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// This runs inside this class's constructor, so layoutResource and the id methods are
		// called before any subclass field initialisers have run.
		inflate(getContext(), layoutResource(), AppboxInfoSectionItemView.this);
		labelTextView = findViewById(labelTextId());
		valueTextView = findViewById(valueTextId());
		// Only the value text view listens for taps; onClick returns early for any other view.
		valueTextView.setOnClickListener(this);
	}

	/**
	 * レイアウトリソースID
	 * @return
	 */
	public abstract @LayoutRes
	int layoutResource();

	/**
	 * ラベルTextViewのID
	 * @return
	 */
	public abstract @IdRes
	int labelTextId();

	/**
	 * 値のTextViewのID
	 * @return
	 */
	public abstract @IdRes
	int valueTextId();


	/**
	 * 値のTextViewに張り付けるアイコン
	 */
	public abstract @DrawableRes
	int valueTextIconResource(AppboxInfoSectionItem.Type type);

	/**
	 * 内部ブラウザのintentを作成
	 * @param uri
	 * @return
	 */
	public abstract Intent createWebViewIntent(String uri);

	public Intent createSectionItemIntent() {
		Intent intent = null;
		// A type with no case here leaves the intent null, and onClick then does nothing.
		switch (sectionItem.typeOf()) {
			case URL_IN:
				intent = createWebViewIntent(sectionItem.getStringUri());
				break;
			case URL_OUT:
			case MAIL:
			case TEL:
			case MAP:
				// One ACTION_VIEW intent serves all four types; the scheme of the stored URI
				// decides which app can handle it.
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sectionItem.getStringUri()));
				break;
		}
		return intent;
	}

	public void setSectionItem(AppboxInfoSectionItem sectionItem) {
		this.sectionItem = sectionItem;
		labelTextView.setText(sectionItem.label());
		valueTextView.setText(sectionItem.value());
		int res = valueTextIconResource(sectionItem.typeOf());
		// A return of 0 skips the icon. Any other value puts the icon at the right end of the
		// value text.
		if (0 != res) {
			valueTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, res, 0);
		}
	}

	@Override
	public void onClick(View v) {
		if (valueTextView != v) {
			return;
		}

		// An empty value is not tappable, so no intent is built for it.
		if (valueTextView.getText().length() == 0) {
			return;
		}

		Intent intent = createSectionItemIntent();
		if (null != intent) {
			try {
				// When no app can handle the intent, ActivityNotFoundException is swallowed and
				// the tap does nothing.
				getContext().startActivity(intent);
			} catch (ActivityNotFoundException ignored) {
			}
		}
	}
}
