/*
 * Lets the user review the segments the base class loads and change their options. Tapping a
 * segment opens the option chooser for a result. The returned options replace those of the segment
 * with the same key id, and the list redraws. The send button is disabled while a send is in
 * progress and re-enabled when the base class reports back through onPostSend. A failed load or
 * send shows a dialog whose OK closes the screen.
 */
package jp.quavalor.appbox.marketing.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.List;

import jp.quavalor.appbox.marketing.sdk.R;
import jp.quavalor.appbox.marketing.sdk.baseui.AppboxBaseSegmentActivity;
import jp.quavalor.appbox.marketing.sdk.data.AppboxSegmentModel;
import jp.quavalor.appbox.marketing.sdk.ui.view.AppboxSegmentView;

/**
 * セグメント選択画面を提供する {@link Activity} です。
 */
@SuppressWarnings("DeprecatedIsStillUsed, unused")
@Deprecated
public class AppboxSegmentActivity extends AppboxBaseSegmentActivity {

    /**
     * Request code matched in onActivityResult to recognize results from the option chooser.
     */
    private static final int REQUEST_CODE_SELECT_OPTION = 1;

    private ListView listView;
    private Button sendBtn;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // レイアウトを設定
        setContentView(R.layout.appbox_segment_activity);

        initLayout();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and other request codes are ignored. A missing key id falls back to 0,
        // which then matches only a segment whose key id is 0.
        if (Activity.RESULT_OK == resultCode &&
                REQUEST_CODE_SELECT_OPTION == requestCode) {
            int keyId = data.getIntExtra(AppboxSegmentSelectActivity.KEY_KEY_ID, 0);
            List<AppboxSegmentModel.Option> options
                    = data.getParcelableArrayListExtra(AppboxSegmentSelectActivity.KEY_OPTION_RESULTS);
            applySelectedOptions(keyId, options);
        }
    }

    private void initLayout() {
        this.sendBtn = (Button) findViewById(R.id.appbox_user_segment_send_button);
        // Disabling before onClickSend keeps a second tap from starting another send until
        // onPostSend runs.
        sendBtn.setOnClickListener(view -> {
            sendBtn.setEnabled(false);
            onClickSend();
        });

        View cancelBtn = findViewById(R.id.appbox_user_segment_cancel_button);
        cancelBtn.setOnClickListener(v -> onClickCancel());

        View backBtn = findViewById(R.id.appbox_user_segment_button_back);
        // The header back button finishes through onPostCancel directly, whereas the cancel button
        // goes through the base class's onClickCancel.
        backBtn.setOnClickListener(v -> onPostCancel());
    }

    @Override
    protected void onLoadSegments(final AppboxSegmentModel ignored) {
        // The passed model is not used; the list comes from getSegments, and an empty list is
        // treated as a load failure.
        if (getSegments().isEmpty()) {
            showMessageDialog(R.string.appbox_user_segment_load_failed_dialog_title,
                    R.string.appbox_user_segment_load_failed_dialog_message);
            return;
        }

        this.listView = findViewById(R.id.appbox_user_segment_list_view);
        UserSegmentListAdapter adapter
                = new UserSegmentListAdapter(getApplicationContext(), 0, getSegments(), this::onClickItem);
        listView.setAdapter(adapter);
        // Send is enabled here only on a successful load.
        sendBtn.setEnabled(true);
    }

    @Override
    protected void onPostSend(final boolean isSucceeded) {
        sendBtn.setEnabled(true);
        if (isSucceeded) {
            finish();
        } else {
            showMessageDialog(R.string.appbox_user_segment_update_failed_dialog_title,
                    R.string.appbox_user_segment_update_failed_dialog_message);
        }
    }

    @Override
    protected void onPostCancel() {
        finish();
    }

    private void onClickItem(final AppboxSegmentModel.Segment segment) {
        startActivityForResult(AppboxSegmentSelectActivity.createIntent(getApplicationContext(), segment),
                REQUEST_CODE_SELECT_OPTION);
    }

    private void applySelectedOptions(final int keyId, final List<AppboxSegmentModel.Option> options) {
        for (AppboxSegmentModel.Segment segment : getSegments()) {
            // Only the first segment with a matching key id is updated. If none matches, the list
            // is still redrawn unchanged.
            if (segment.keyId == keyId) {
                segment.options = options;
                break;
            }
        }
        ((UserSegmentListAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    private void showMessageDialog(final int titleResId, final int messageResId) {
        // Either dialog ends the screen when OK is pressed.
        new AlertDialog.Builder(this)
                .setTitle(titleResId)
                .setMessage(messageResId)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> finish())
                .create()
                .show();
    }

    /**
     * Binds each segment to an AppboxSegmentView and forwards value taps to the listener given at
     * construction. The resource id passed to super is not used by the getView shown here, which
     * inflates its own layout.
     */
    private static class UserSegmentListAdapter extends ArrayAdapter<AppboxSegmentModel.Segment> {
        private final LayoutInflater inflater;
        private final AppboxSegmentView.OnValueClickListener onValueClickListener;

        public UserSegmentListAdapter(final Context context, final int resource,
                                      final List<AppboxSegmentModel.Segment> objects,
                                      final AppboxSegmentView.OnValueClickListener onValueClickListener) {
            super(context, resource, objects);
            inflater = LayoutInflater.from(context);
            this.onValueClickListener = onValueClickListener;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            AppboxSegmentView segmentView;
            // Recycled views are reused as they are, so the listener and the segment are set again
            // on every call.
            if (convertView == null) {
                segmentView = (AppboxSegmentView) inflater.inflate(R.layout.appbox_segment_item, parent, false);
            } else {
                segmentView = (AppboxSegmentView) convertView;
            }
            segmentView.setOnValueClickListener(this.onValueClickListener);
            segmentView.setSegment(getItem(position));
            return segmentView;
        }
    }

}
