/*
 * Records content screen events under "_S.content." names with the CONTENT event type, and each
 * method returns whatever EventTrackingUtils.storeEvent returns. Events that carry an id encode
 * one key/value pair with encodeKeyValue, favorite and unfavorite wrap the id in a one-item
 * AppboxEventItem list, and the list screens send null. search is the only method with a variable
 * number of values. It gives each word its own numbered key, then joins the items with
 * buildEventValueString.
 */
package jp.quavalor.appbox.core.sdk.tracking;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.quavalor.appbox.core.sdk.common.AppboxEventTypes;
import jp.quavalor.appbox.core.sdk.manager.EventTrackingUtils;
import jp.quavalor.appbox.core.sdk.model.AppboxEventItem;

/**
 * コンテンツ
 */
public final class AppboxTrackEventContent {

    /**
     * コンテンツ画面表示
     *
     * @param context   Application context
     * @param contentId 表示したコンテンツのID
     * @return 送信の受付が完了するとtrue
     */
    public static boolean appear(@NonNull final Context context, final int contentId) {
        // contentId is sent as decimal text under the key contentId.
        return EventTrackingUtils.storeEvent(
                context,
                "_S.content.appear",
                EventTrackingUtils.encodeKeyValue("contentId", String.valueOf(contentId)),
                AppboxEventTypes.CONTENT);
    }

    /**
     * コンテンツ画面非表示
     *
     * @param context   Application context
     * @param contentId 表示したコンテンツのID
     * @return 送信の受付が完了するとtrue
     */
    public static boolean disappear(@NonNull final Context context, final int contentId) {
        // Same payload as appear, so both events carry a contentId key with the same form.
        return EventTrackingUtils.storeEvent(
                context,
                "_S.content.disappear",
                EventTrackingUtils.encodeKeyValue("contentId", String.valueOf(contentId)),
                AppboxEventTypes.CONTENT);
    }

    /**
     * コンテンツ、タブ選択
     *
     * @param context    Application context
     * @param categoryId タブにセットされているカテゴリID
     * @return 送信の受付が完了するとtrue
     */
    public static boolean tabActive(@NonNull final Context context, final int categoryId) {
        // Sends only the categoryId, as decimal text; the content id is not included.
        return EventTrackingUtils.storeEvent(
                context,
                "_S.content.tab.active",
                EventTrackingUtils.encodeKeyValue("categoryId", String.valueOf(categoryId)),
                AppboxEventTypes.CONTENT);
    }

    /**
     * コンテンツ、コンテンツをお気に入り登録
     *
     * @param context   Application context
     * @param contentId お気に入り登録したコンテンツのID
     * @return 送信の受付が完了するとtrue
     */
    public static boolean favorite(@NonNull final Context context, final int contentId) {
        // Builds a one-item list joined by buildEventValueString, instead of encoding with
        // encodeKeyValue as appear does.
        final List<AppboxEventItem> events = new ArrayList<>();
        events.add(new AppboxEventItem("contentId", String.valueOf(contentId)));

        return EventTrackingUtils.storeEvent(
                context,
                "_S.content.favorite",
                EventTrackingUtils.buildEventValueString(events),
                AppboxEventTypes.CONTENT);
    }

    /**
     * コンテンツ一覧画面表示
     *
     * @param context Application context
     * @return 送信の受付が完了するとtrue
     */
    public static boolean listAppear(@NonNull final Context context) {
        // The list screen has no parameters, so null is sent as the value.
        return EventTrackingUtils.storeEvent(
                context,
                "_S.content.list.appear",
                null,
                AppboxEventTypes.CONTENT);
    }

    /**
     * コンテンツ一覧画面非表示
     *
     * @param context Application context
     * @return 送信の受付が完了するとtrue
     */
    public static boolean listDisappear(@NonNull final Context context) {
        return EventTrackingUtils.storeEvent(
                context,
                "_S.content.list.disappear",
                null,
                AppboxEventTypes.CONTENT);
    }

    /**
     * コンテンツ、検索
     *
     * @param context Application context
     * @param words   検索ワード
     * @return 送信の受付が完了するとtrue
     */
    public static boolean search(@NonNull final Context context, @NonNull final List<String> words) {
        final List<AppboxEventItem> events = new ArrayList<>();

        // Numbering starts at 1, so the first word is stored under searchWord1.
        int i = 1;
        for (String word : words) {
            // Locale.US keeps the digits ASCII whatever the device locale is. For example, the
            // words ["shoes", "red"] give the pairs (searchWord1, shoes) and (searchWord2, red),
            // in list order.
            final String key = String.format(Locale.US, "searchWord%d", i++);
            events.add(new AppboxEventItem(key, word));
        }

        // An empty words list arrives here as an empty item list, and buildEventValueString
        // decides what that becomes.
        return EventTrackingUtils.storeEvent(
                context,
                "_S.content.search",
                EventTrackingUtils.buildEventValueString(events),
                AppboxEventTypes.CONTENT);
    }

    /**
     * コンテンツ、コンテンツをお気に入りから削除
     *
     * @param context   Application context
     * @param contentId お気に入り登録から削除したコンテンツのID
     * @return 送信の受付が完了するとtrue
     */
    public static boolean unfavorite(@NonNull final Context context, final int contentId) {
        // Same one-item list as favorite; only the event name tells the two apart.
        final List<AppboxEventItem> events = new ArrayList<>();
        events.add(new AppboxEventItem("contentId", String.valueOf(contentId)));

        return EventTrackingUtils.storeEvent(
                context,
                "_S.content.unfavorite",
                EventTrackingUtils.buildEventValueString(events),
                AppboxEventTypes.CONTENT);
    }

}
