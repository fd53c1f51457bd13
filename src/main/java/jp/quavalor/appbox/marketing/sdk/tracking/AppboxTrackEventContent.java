/*
 * Reports content screen events. Each public method builds a "_S.content..." event code and a
 * parameter string, then returns what EventSender.send reports under EventCategory.CONTENT. IDs go
 * out as decimal strings and list events send null params. search turns a list of words into
 * numbered keys.
 */
package jp.quavalor.appbox.marketing.sdk.tracking;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.quavalor.appbox.marketing.sdk.data.AppboxEventItem;
import jp.quavalor.appbox.marketing.sdk.event.EventCategory;
import jp.quavalor.appbox.marketing.sdk.event.EventSender;

/**
 * AppboxTrackEvent Content
 *
 * コンテンツイベント
 */
public final class AppboxTrackEventContent {

    /**
     * コンテンツ 出現
     *
     * @param context   Context
     * @param contentId コンテンツID
     */
    public static boolean appear(@NonNull final Context context,
                                 final int contentId) {
        String eventCode = "_S.content.appear";
        // contentId is sent as its decimal string under the key contentId; no range check is made.
        String params = EventSender.createParams("contentId", String.valueOf(contentId));
        return EventSender.send(context, eventCode, params, EventCategory.CONTENT);
    }

    /**
     * コンテンツ 消失
     *
     * @param context   Context
     * @param contentId コンテンツID
     */
    public static boolean disappear(@NonNull final Context context,
                                    final int contentId) {
        String eventCode = "_S.content.disappear";
        String params = EventSender.createParams("contentId", String.valueOf(contentId));
        return EventSender.send(context, eventCode, params, EventCategory.CONTENT);
    }

    /**
     * お気に入り 追加
     *
     * @param context   Context
     * @param contentId コンテンツID
     */
    public static boolean favorite(@NonNull final Context context,
                                   final int contentId) {
        String eventCode = "_S.content.favorite";
        // A single contentId pair, built through the list overload of createParams.
        List<AppboxEventItem> items = new ArrayList<>();
        items.add(new AppboxEventItem("contentId", String.valueOf(contentId)));
        String params = EventSender.createParams(items);
        return EventSender.send(context, eventCode, params, EventCategory.CONTENT);
    }

    /**
     * お気に入り 削除
     *
     * @param context   Context
     * @param contentId コンテンツID
     */
    public static boolean unfavorite(@NonNull final Context context,
                                     final int contentId) {
        String eventCode = "_S.content.unfavorite";
        List<AppboxEventItem> items = new ArrayList<>();
        items.add(new AppboxEventItem("contentId", String.valueOf(contentId)));
        String params = EventSender.createParams(items);
        return EventSender.send(context, eventCode, params, EventCategory.CONTENT);
    }

    /**
     * コンテンツ 検索
     *
     * @param context     Context
     * @param searchWords 検索ワード
     */
    public static boolean search(@NonNull final Context context,
                                 @NonNull final List<String> searchWords) {
        // Keys are numbered from 1 in list order, so ["shoes", "bag"] gives searchWord1=shoes and
        // searchWord2=bag. Locale.US keeps the digits ASCII whatever the device locale. An empty
        // list passes an empty item list to createParams.
        String eventCode = "_S.content.search";
        List<AppboxEventItem> items = new ArrayList<>();
        int i = 1;
        for (String searchWord : searchWords) {
            items.add(new AppboxEventItem(
                    String.format(Locale.US, "searchWord%d", i),
                    searchWord
            ));
            i += 1;
        }
        String params = EventSender.createParams(items);
        return EventSender.send(context, eventCode, params, EventCategory.CONTENT);
    }

    /**
     * コンテンツ カテゴリータグ アクティブ
     *
     * @param context    Context
     * @param categoryId カテゴリータグID
     */
    public static boolean tabActive(@NonNull final Context context,
                                    final int categoryId) {
        String eventCode = "_S.content.tab.active";
        // categoryId becomes a decimal string under the key categoryId.
        String params = EventSender.createParams("categoryId", String.valueOf(categoryId));
        return EventSender.send(context, eventCode, params, EventCategory.CONTENT);
    }

    /**
     * コンテンツ リスト 出現
     *
     * @param context Context
     */
    public static boolean listAppear(@NonNull final Context context) {
        // No parameters for list events, so params is null.
        return EventSender.send(context, "_S.content.list.appear", null, EventCategory.CONTENT);
    }

    /**
     * コンテンツ リスト 消失
     *
     * @param context Context
     */
    public static boolean listDisappear(@NonNull final Context context) {
        return EventSender.send(context, "_S.content.list.disappear", null, EventCategory.CONTENT);
    }

}
