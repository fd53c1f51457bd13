/*
 * Shows the options of one segment as a checkable list and returns the user's choice to the
 * caller. The segment arrives in the intent built by createIntent. It sets the title, the single
 * or multiple choice mode and the initial ticks. On send, each option's isSet flag is rewritten
 * from the list's checked positions. The result goes back with the options list and the segment's
 * key id.
 */
package jp.quavalor.appbox.marketing.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.quavalor.appbox.marketing.sdk.R;
import jp.quavalor.appbox.marketing.sdk.baseui.AppboxBaseSegmentSelectActivity;
import jp.quavalor.appbox.marketing.sdk.data.AppboxSegmentModel;

/**
 * セグメント選択画面内の、選択肢一覧を表示する {@link Activity} です。
 */
@SuppressWarnings("Deprecated, unused")
@Deprecated
public class AppboxSegmentSelectActivity extends AppboxBaseSegmentSelectActivity {
    /**
     * Returns null until onCreate has read the segment from the intent.
     */
    @Override
    protected AppboxSegmentModel.Segment getSegment() {
        return segment;
    }

    /**
     * Result extras: the updated options and the key id of the segment they belong to.
     */
    public static final String KEY_OPTION_RESULTS = "KEY_OPTION_RESULTS";
    public static final String KEY_KEY_ID = "KEY_KEY_ID";
    protected static final String KEY_SEGMENT = "KEY_SEGMENT";

    private ListView listView;
    private AppboxSegmentModel.Segment segment;

    public static Intent createIntent(final Context context, final AppboxSegmentModel.Segment segment) {
        return new Intent(context, AppboxSegmentSelectActivity.class)
                .putExtra(KEY_SEGMENT, segment);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All later steps use segment without a null check, so the intent must carry one under
        // KEY_SEGMENT.
        this.segment = getIntent().getParcelableExtra(KEY_SEGMENT);

        setContentView(R.layout.appbox_segment_select_activity);
        initLayout();
        showOption();
    }

    private void initLayout() {
        TextView titleView = findViewById(R.id.appbox_user_segment_header_title);
        titleView.setText(getString(R.string.appbox_user_segment_choice_title, segment.name));

        View submitBtn = findViewById(R.id.appbox_user_segment_select_button_send);
        submitBtn.setOnClickListener(view -> onClickSend());

        View backBtn = findViewById(R.id.appbox_user_segment_select_button_back);
        backBtn.setOnClickListener(view -> finish());
    }

    private void showOption() {
        this.listView = findViewById(R.id.appbox_segment_select_list_view);
        int layoutResId;
        int choiceMode;
        // isMultiple picks both the row layout and the choice mode, so the rows match how many
        // options can be ticked.
        if (segment.isMultiple) {
            layoutResId = R.layout.appbox_marketing_info_list_item_mutiple_choice;
            choiceMode = ListView.CHOICE_MODE_MULTIPLE;
        } else {
            layoutResId = R.layout.appbox_marketing_info_list_item_single_choice;
            choiceMode = ListView.CHOICE_MODE_SINGLE;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                getApplicationContext(),
                layoutResId,
                createStringList()
        );

        this.listView.setAdapter(adapter);
        this.listView.setChoiceMode(choiceMode);

        setChecked();
    }

    private void setChecked() {
        // SelectionValueIdsから、選択されている項目を設定します。
        for (Integer valueId : segment.getSelectedValueIds()) {
            // optionが取れないようであれば何もしない
            for (int i = 0; i < segment.options.size(); i++) {
                // Each selected value id ticks the first option row with that value id. Ids with
                // no matching option are skipped.
                if (segment.options.get(i).valueId == valueId) {
                    listView.setItemChecked(i, true);
                    break;
                }
            }
        }
    }

    private List<String> createStringList() {
        // Row positions follow the order of segment.options, which setChecked and onClickSend rely
        // on to map positions back to options.
        List<String> stringList = new ArrayList<>(this.segment.options.size());
        for (AppboxSegmentModel.Option option : this.segment.options) {
            stringList.add(option.name);
        }
        return stringList;
    }

    private void onClickSend() {
        ArrayList<AppboxSegmentModel.Option> options = new ArrayList<>();
        // For example, with three options and only position 1 checked, the flags become false,
        // true, false. An unchecked or never-touched position reads false from the
        // SparseBooleanArray.
        SparseBooleanArray itemChecked = listView.getCheckedItemPositions();
        for (int i = 0; i < segment.options.size(); i++) {
            AppboxSegmentModel.Option option = segment.options.get(i);
            // チェックされていない項目は false
            option.isSet = itemChecked.get(i);
            options.add(option);
        }

        // The launching intent is reused as the result, so it still carries KEY_SEGMENT next to
        // the two result extras.
        setResult(
                Activity.RESULT_OK,
                getIntent().putParcelableArrayListExtra(KEY_OPTION_RESULTS, options)
                        .putExtra(KEY_KEY_ID, segment.keyId)
        );

        finish();
    }
}
