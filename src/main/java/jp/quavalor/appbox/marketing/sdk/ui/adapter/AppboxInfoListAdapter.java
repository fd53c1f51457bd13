/*
 * Binds message rows from a cursor to list row views, filling a title styled by the row's read
 * flag, a friendly sent time and a checkbox. It keeps one boolean per cursor position, filled from
 * the visible column when the adapter is built and again on every cursor change, so that checkbox
 * edits survive row rebinding. In edit mode each getView call inflates the edit-row layout and
 * passes it to the base getView in place of convertView, and the checkbox is shown. Callers read
 * and change the flags by position through setItemVisible, getItemVisible and getVisibilityList.
 */
package jp.quavalor.appbox.marketing.sdk.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.quavalor.appbox.marketing.sdk.R;
import jp.quavalor.appbox.marketing.sdk.baseui.AppboxBaseInfoListAdapter;

@Deprecated
public class AppboxInfoListAdapter extends AppboxBaseInfoListAdapter {
  private static final String TITLE = "title", SENT_TIME = "sent", CONTENT = "content",
      CONTENT_TYPE = "content_type", URL = "url", READ = "read", VISIBLE = "visible";

  public AppboxInfoListAdapter(Context context, Cursor cursor, boolean isEditMode) {
    super(context, cursor);
    this.mInflater = LayoutInflater.from(context);
    this.isEditMode = isEditMode;
    initItemVisible();
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    // The read flag is passed to the base class styling together with the title view, so it is
    // read first even when the row has no title view.
    Long read = cursor.getLong(getColumnIndex(cursor, READ));
    TextView titleView = view.findViewById(R.id.appbox_info_list_title);
    if (titleView != null) {
      titleView.setText(cursor.getString(getColumnIndex(cursor, TITLE)));
      super.setAppboxListStyle(context, view, titleView, read);
    }

    TextView timeView = view.findViewById(R.id.appbox_info_list_time);
    if (timeView != null) {
      long sent = cursor.getLong(getColumnIndex(cursor, SENT_TIME));
      String friendlyTime = super.getFriendlyTime(context, sent);
      timeView.setText(friendlyTime);
    }
    CheckBox editView = view.findViewById(R.id.appbox_info_list_visible);
    if (editView != null) {
      // Indexed by the cursor's current position, so mVisible must already hold one entry per row,
      // which initItemVisible guarantees for any non-empty cursor.
      editView.setChecked(mVisible[cursor.getPosition()]);
      if (isEditMode) {
        editView.setVisibility(View.VISIBLE);
      } else {
        editView.setVisibility(View.GONE);
      }
    }
  }

  @NonNull
  @Override
  public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
    return super.getView(position,
        isEditMode ? mInflater.inflate(R.layout.appbox_marketing_info_list_edit_row, parent, false)
            : convertView,
        parent);
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    View itemView = mInflater.inflate(R.layout.appbox_marketing_info_list_row, parent, false);
    bindView(itemView, context, cursor);

    return itemView;
  }

  @Override
  public void changeCursor(Cursor cursor) {
    super.changeCursor(cursor);
    initItemVisible();
  }

  private void initItemVisible() {
    // Reset first so an empty or null cursor leaves no stale flags from an earlier cursor.
    mVisible = null;
    Cursor cursor = getCursor();
    if (cursor != null && cursor.getCount() > 0) {
      mVisible = new boolean[cursor.getCount()];

      // The scan moves the shared cursor, so the caller's position is saved here and restored
      // after the loop.
      int nowIndex = cursor.getPosition();
      cursor.moveToFirst();
      do {
        // Any nonzero value counts as visible: 0 gives false, while 1 or 2 give true.
        mVisible[cursor.getPosition()] = cursor.getLong(getColumnIndex(cursor, VISIBLE)) != 0;
      } while (cursor.moveToNext());

      cursor.moveToPosition(nowIndex);
    }
  }

  public void setItemVisible(int position, boolean visible) {
    // A position past the array, or a call made before any array exists, is ignored rather than
    // throwing.
    if (mVisible != null && mVisible.length > 0 && position < mVisible.length) {
      mVisible[position] = visible;
    }
  }

  public boolean getItemVisible(int position) {
    if (mVisible != null && mVisible.length > 0 && position < mVisible.length) {
      return mVisible[position];
    } else {
      return false;
    }
  }

  public boolean[] getVisibilityList() {
    return mVisible;
  }

  /**
   * Fails at once with a RuntimeException instead of passing -1 on to getLong or getString.
   */
  private int getColumnIndex(Cursor cursor, String Column) {
    int columnIndex = cursor.getColumnIndex(Column);
    if (columnIndex < 0) {
      throw new RuntimeException("Column not found.");
    }
    return columnIndex;
  }

  private LayoutInflater mInflater = null;
  private final boolean isEditMode;
  /**
   * One entry per cursor row, or null when the cursor is null or empty.
   */
  private boolean[] mVisible = null;
}
