/*
 * CursorAdapter base for the message list, meant to be extended. It fixes the column names that
 * rows are read by and leaves newView and bindView empty for subclasses to fill. It also offers
 * helpers that format the sent time and color a row by its read flag. Row colors are named color
 * resources looked up by name at runtime.
 */
package jp.quavalor.appbox.marketing.sdk.baseui;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import jp.quavalor.appbox.marketing.sdk.common.AppUtils;
import jp.quavalor.appbox.marketing.sdk.common.PLog;

/**
 * PUSH通知、お知らせ一覧のカーソルアダプタ用ベースクラス。
 * <p>カーソルアダプタから一覧表示をする際は、このクラスの継承してください。</p>
 * <p>newView, bindView は必ずオーバーライドしてください。</p>
 */

public class AppboxBaseInfoListAdapter extends CursorAdapter {

    /**
     * WebのURLを格納するデータベースキー名
     */
    protected static final String URL = "url";
    /**
     * タイトルを格納するデータベースキー名
     */
    protected static final String TITLE = "title";
    /**
     * 配信時刻を格納するデータベースキー名
     */
    protected static final String SENT_TIME = "sent";
    /**
     * データのコンテントタイプを格納するデータベースキー名
     */
    @SuppressWarnings({"unused"})
    protected static final String CONTENT_TYPE = "content_type";
    /**
     * PUSH通知、お知らせのコンテンツを格納するデータベースキー名
     */
    @SuppressWarnings({"unused"})
    protected static final String CONTENT = "content";
    /**
     * 既読 を格納するデータベースキー名
     */
    protected static final String READ = "read";
    /**
     * PUSH通知、お知らせの表示・非表示を格納するデータベースキー名
     */
    @SuppressWarnings({"unused"})
    protected static final String VISIBLE = "visible";

    /**
     * コンストラクタ。
     * @param context コンテキスト
     * @param c カーソル
     */
    public AppboxBaseInfoListAdapter(Context context, Cursor c) {
        // False turns off the deprecated automatic requery, so the list changes only when the
        // owner changes or swaps the cursor.
        super(context, c, false);
    }

    /**
     * {@inheritDoc}
     * <p>ViewHolder で View を再利用するために実装してください。</p>
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    }

    /**
     * 配信日時の表示フォーマットを作成して返します。
     *
     * @param context コンテキスト
     * @param timestamp 日時
     * @return 変換後文字列
     */
    protected final String getFriendlyTime(Context context, long timestamp) {
        return AppUtils.formatTime(context, timestamp);
    }
    
    /**
     * {@inheritDoc}
     * <p>ViewHolder で View を再利用するために実装してください。</p>
     *
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Returns null until a subclass overrides it, so every concrete adapter must create its
        // own row view here.
        return null;
    }

    /**
     * 未読/既読に応じて一覧画面を修正します。
     * @param context コンテキスト
     * @param view ベースとなる View
     * @param textView 文字列表示部分
     * @param read 既読/未読フラグ
     */
    protected final void setAppboxListStyle(Context context, View view, TextView textView, Long read) {
        // A NotFoundException is logged and not rethrown. If only the text color fails, the
        // background set just before it stays in place.
        try {
            final int backgroundColorId;
            final int textColorId;
            // Only 0 counts as unread; any other value, such as 1, takes the read colors.
            if (read == 0) {
                backgroundColorId = AppUtils.getResourceId(context, "appbox_marketing_info_list_row_unread", "color");
                textColorId = AppUtils.getResourceId(context, "appbox_marketing_info_list_text_unread_title", "color");
            } else {
                backgroundColorId = AppUtils.getResourceId(context, "appbox_marketing_info_list_row_read", "color");
                textColorId = AppUtils.getResourceId(context, "appbox_marketing_info_list_text_read_title", "color");
            }
            // ContextCompat.getColor resolves the resource id against the context's current theme
            // on every API level.
            view.setBackgroundColor(ContextCompat.getColor(context, backgroundColorId));
            textView.setTextColor(ContextCompat.getColor(context, textColorId));
        } catch (Resources.NotFoundException e) {
            PLog.e(e);
        }
    }
}
