/*
 * Lists the stored messages and switches between two pages on the same activity. On the view page,
 * tapping a row opens that message; on the edit page, tapping a row toggles a visibility checkbox
 * that is written back on save. Each page switch replaces the content view, rebinds the header
 * buttons and builds a fresh adapter over a new cursor. mEditing records which page is shown and
 * decides which cursor is requested. The base class drives the first page through onInitialized
 * and later reloads through onMessageUpdated.
 */
package jp.quavalor.appbox.marketing.sdk.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;

import jp.quavalor.appbox.marketing.sdk.AppboxMarketingUiUtils;
import jp.quavalor.appbox.marketing.sdk.AppboxMarketingUtils;
import jp.quavalor.appbox.marketing.sdk.R;
import jp.quavalor.appbox.marketing.sdk.baseui.AppboxBaseInfoListActivity;
import jp.quavalor.appbox.marketing.sdk.ui.adapter.AppboxInfoListAdapter;

/**
 * アプリボックスメッセージの一覧アクティビティです。<br>
 * 閲覧画面は<pre>R.layout.appbox_marketing_info_list</pre>、
 * 編集画面は<pre>R.layout.appbox_marketing_info_list_edit</pre>で構成されます。
 */
@SuppressWarnings("WeakerAccess, unused")
@Deprecated
public class AppboxInfoListActivity extends AppboxBaseInfoListActivity {

    /**
     * True while the edit page is shown. It is also passed negated to getAppboxMessageCursor, so
     * the two pages request different rows.
     */
    private boolean mEditing = false;
    /**
     * Cursor behind the current adapter. setListAdapter closes the previous one before replacing
     * it, and onDestroy closes the last one.
     */
    private Cursor mCursor;
    private ListView mListView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onInitialized(final boolean isInitSucceed) {
        setViewPage();
        // Runs whether initialization succeeded or not, so the list page is shown in both cases.
        AppboxMarketingUiUtils.clearNotification(this);
    }

    @Override
    protected void onMessageUpdated() {
        refreshList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null check skips the refresh until a page has been set up.
        if (mListView != null) {
            refreshList(); //再描画
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCursor != null) mCursor.close();
    }

    @Override
    public void onBackPressed() {
        // Back from the edit page returns to the view page without saving checkbox changes.
        if (mEditing) setViewPage();
        else super.onBackPressed();
    }

    private void refreshList() {
        if (mListView == null) mListView = getAppboxListView();
        // Only the adapter's cursor is swapped here; the page and mEditing stay as they are.
        mCursor = AppboxMarketingUtils.getAppboxMessageCursor(this, !mEditing);
        ((AppboxInfoListAdapter) mListView.getAdapter()).changeCursor(mCursor);
    }

    private void setViewPage() {
        mEditing = false;
        setContentView(R.layout.appbox_marketing_info_list);

        ((ImageButton) findViewById(R.id.appbox_imgbtn_back)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                AppboxMarketingUiUtils.goToMainActivity(AppboxInfoListActivity.this);
            }

        });

        ((ImageButton) findViewById(R.id.appbox_imgbtn_edit)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                setEditPage();
            }

        });

        ((ImageButton) findViewById(R.id.appbox_imgbtn_settings)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                AppboxMarketingUiUtils.showAppboxSettings(AppboxInfoListActivity.this);
            }

        });

        mListView = getAppboxListView();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int pos, final long id) {
                // Opens the message by the row id the adapter reports for the tapped position.
                AppboxMarketingUiUtils.showMessageView(AppboxInfoListActivity.this, id, false);
            }

        });

        setListAdapter();
    }

    private void setEditPage() {
        mEditing = true;
        setContentView(R.layout.appbox_marketing_info_list_edit);

        ((ImageButton) findViewById(R.id.appbox_edit_imgbtn_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                setViewPage();
            }
        });

        ((ImageButton) findViewById(R.id.appbox_edit_imgbtn_set)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Collects one flag per adapter position and passes them with mCursor, so the
                // flags line up with the cursor rows by position. For example, with three rows the
                // array has length three and entry 1 holds the flag of the second row.
                AppboxInfoListAdapter adapter = (AppboxInfoListAdapter) mListView.getAdapter();
                // With no rows nothing is written, but the page still switches back.
                if (adapter.getCount() > 0) {
                    boolean[] visibles = new boolean[adapter.getCount()];
                    for (int i = 0; i < adapter.getCount(); i++) {
                        visibles[i] = adapter.getItemVisible(i);
                    }
                    AppboxMarketingUtils.updateVisible(AppboxInfoListActivity.this, mCursor, visibles);
                }
                setViewPage();
            }

        });

        mListView = getAppboxListView();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int pos, final long id) {
                // The checkbox is flipped by hand and the new state is copied to the adapter, so
                // the saved flags follow what the user sees. Rows without that checkbox are
                // ignored.
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.appbox_info_list_visible);
                if (checkBox != null) {
                    boolean checked = !checkBox.isChecked();
                    checkBox.setChecked(checked);
                    ((AppboxInfoListAdapter) mListView.getAdapter()).setItemVisible(pos, checked);
                }
            }
        });

        setListAdapter();
    }

    private void setListAdapter() {
        // Closing first keeps only one cursor open as the pages switch back and forth.
        if (mCursor != null) mCursor.close();
        mCursor = AppboxMarketingUtils.getAppboxMessageCursor(this, !mEditing);
        AppboxInfoListAdapter adapter = new AppboxInfoListAdapter(this, mCursor, this.mEditing);
        mListView.setAdapter(adapter);
    }

    private ListView getAppboxListView() {
        // Looks up the framework ids android:id/list and android:id/empty by name. Both layouts
        // must contain a view with the list id, or list is null and setEmptyView fails.
        ListView list = (ListView) findViewById(this.getResources().getIdentifier("list", "id", "android"));
        list.setEmptyView(findViewById(this.getResources().getIdentifier("empty", "id", "android")));
        return list;
    }

}
