/*
 * Shows a short list of stored messages, optionally limited to one category, after first asking
 * for a message update. newInstance stores the item count and category in the arguments, and
 * onCreate reads and checks them. onViewCreated then shows the progress bar and starts
 * AppboxMarketingUtilsAsync.updateMessages with this fragment as its callback. Both onComplete and
 * onError hide the progress bar and build rows from the locally stored messages on the UI thread,
 * so a failed update still shows whatever is already stored. Each row opens the message view for
 * its id when tapped.
 */
package jp.quavalor.appbox.marketing.sdk.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.List;

import jp.quavalor.appbox.core.sdk.AppboxCoreUtil;
import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncCallback;
import jp.quavalor.appbox.core.sdk.model.AppboxError;
import jp.quavalor.appbox.marketing.sdk.AppboxMarketingUiUtils;
import jp.quavalor.appbox.marketing.sdk.AppboxMarketingUtils;
import jp.quavalor.appbox.marketing.sdk.AppboxMarketingUtilsAsync;
import jp.quavalor.appbox.marketing.sdk.R;
import jp.quavalor.appbox.marketing.sdk.data.AppboxMessage;

public class AppboxInfoSectionFragment extends Fragment
    implements AppboxAsyncCallback<Boolean> {
  public static final String KEY_ITEM_COUNT = "KEY_ITEM_COUNT";
  public static final String KEY_CATEGORY_NAME = "KEY_CATEGORY_NAME";

  private View rootView;
  private LayoutInflater inflater;
  private ProgressBar progressBar;
  private View emptyLayout;
  private int itemCount;
  private String categoryName;

  /**
   * ニュース一覧のセクションを取得するフラグメントインスタンスを生成します。
   *
   * @param itemCount 取得件数（１以上を指定）
   * @return インスタンス
   */
  public static AppboxInfoSectionFragment newInstance(int itemCount, @Nullable String categoryName) {
    // A null category is stored as is, and onCreate reads it back as null, which selects all
    // messages.
    Bundle bundle = new Bundle();
    bundle.putInt(KEY_ITEM_COUNT, itemCount);
    bundle.putString(KEY_CATEGORY_NAME, categoryName);
    AppboxInfoSectionFragment fragment = new AppboxInfoSectionFragment();
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    @Nullable Bundle bundle = getArguments();
    if (bundle == null) {
      throw new IllegalArgumentException("アイテム数を指定してください");
    }
    // The default of 0 makes a missing count fail the check below in the same way as an explicit
    // 0.
    itemCount = bundle.getInt(KEY_ITEM_COUNT, 0);
    categoryName = bundle.getString(KEY_CATEGORY_NAME);
    if (itemCount == 0) {
      throw new IllegalArgumentException("アイテム数に０以上を指定してください");
    }
    @NonNull Context context = requireContext();
    // Kept for createItemView, which inflates one row per message.
    inflater = LayoutInflater.from(context);
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.appbox_marketing_info_section_fragment, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    this.rootView = view;
    this.progressBar = rootView.findViewById(R.id.appbox_marketing_progressbar);
    this.emptyLayout = rootView.findViewById(R.id.appbox_marketing_info_section_empty_layout);
    triggerRequest();
  }

  @Override
  public void onComplete(Boolean result) {
    AppboxCoreUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The callback can arrive after the fragment has detached, and requireContext in
        // showInfoList would then throw, so the update is skipped.
        if (getContext() == null) return;
        progressBar.setVisibility(View.GONE);
        showInfoList();
      }
    });
  }

  @Override
  public void onError(AppboxError error) {
    AppboxCoreUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (getContext() == null) return;
        // An error is handled the same way as success, so the stored messages are still listed.
        progressBar.setVisibility(View.GONE);
        showInfoList();
      }
    });
  }

  private void triggerRequest() {
    progressBar.setVisibility(View.VISIBLE);
    // Hidden while loading, and shown again only if showInfoList finds no messages.
    emptyLayout.setVisibility(View.GONE);

    @NonNull Context context = requireContext();
    AppboxMarketingUtilsAsync.updateMessages(context, this);
  }

  private void showInfoList() {
    ViewGroup container = (ViewGroup) rootView.findViewById(R.id.appbox_section_message_container);
    @NonNull Context context = requireContext();
    @NonNull List<AppboxMessage> appboxMessageList;
    if (categoryName == null) {
      appboxMessageList = AppboxMarketingUtils.getAppboxAllMessages(context);
    } else {
      appboxMessageList = AppboxMarketingUtils.getAppboxAllMessages(context, categoryName);
    }
    // With no messages the empty layout is shown and the container is left unchanged.
    if (appboxMessageList.isEmpty()) {
      emptyLayout.setVisibility(View.VISIBLE);
      return;
    }
    for (int i = 0; i < appboxMessageList.size(); i++) {
      @NonNull AppboxMessage message = appboxMessageList.get(i);
      View itemView = createItemView(container, message);
      container.addView(itemView);
      // Stops after the itemCount-th row. For example, with itemCount 3 and five messages, indexes
      // 0, 1 and 2 are added. A negative count never matches, so every message is added.
      if (i == itemCount - 1) {
        break;
      }
    }
  }

  private View createItemView(ViewGroup container, AppboxMessage message) {
    // Inflated with attachToRoot false, because showInfoList adds the row to the container itself.
    View layout = inflater.inflate(R.layout.appbox_marketing_info_list_row_freelayout, container, false);
    TextView title = layout.findViewById(R.id.appbox_info_list_title);
    title.setText(message.title);
    TextView timeView = layout.findViewById(R.id.appbox_info_list_time);
    @NonNull Context context = requireContext();
    timeView.setText(AppboxMarketingUtils.getFriendlyTime(context, message.sentTime));
    layout.setOnClickListener(v -> {
      // The message is captured by the lambda, and the context is looked up when the tap happens
      // rather than when the row is built.
      AppboxMarketingUiUtils.showMessageView(requireContext(), message.id, true);
    });
    return layout;
  }
}
