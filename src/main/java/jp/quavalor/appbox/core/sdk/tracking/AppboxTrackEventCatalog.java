/*
 * Records catalog screen events by passing a "_S.catalog." event name, a value string and the
 * CATALOG event type to EventTrackingUtils.storeEvent, and returns its result unchanged. Events
 * with one value build the string with encodeKeyValue. favorite, unfavorite and itemTap collect
 * AppboxEventItem pairs in a list and join them with buildEventValueString. The list-screen events
 * send null as the value. The class holds no state, so its methods can be called in any order.
 */
package jp.quavalor.appbox.core.sdk.tracking;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import jp.quavalor.appbox.core.sdk.common.AppboxEventTypes;
import jp.quavalor.appbox.core.sdk.manager.EventTrackingUtils;
import jp.quavalor.appbox.core.sdk.model.AppboxEventItem;

/**
 * 購読カタログ
 */
public final class AppboxTrackEventCatalog {

    /**
     * 購読カタログ画面表示
     *
     * @param context Application context
     * @return 送信の受付が完了するとtrue
     */
    public static boolean appear(@NonNull final Context context, final int goodsId) {
        // The int goodsId is turned into decimal text before encoding; for example, 42 is sent as
        // "42" under the key goodsId.
        return EventTrackingUtils.storeEvent(
                context,
                "_S.catalog.appear",
                EventTrackingUtils.encodeKeyValue("goodsId", String.valueOf(goodsId)),
                AppboxEventTypes.CATALOG);
    }

    /**
     * 購読カタログ画面非表示
     *
     * @param context Application context
     * @return 送信の受付が完了するとtrue
     */
    public static boolean disappear(@NonNull final Context context, final int goodsId) {
        // Sends the same goodsId payload as appear; only the event name differs, so both events
        // use the same key.
        return EventTrackingUtils.storeEvent(
                context,
                "_S.catalog.disappear",
                EventTrackingUtils.encodeKeyValue("goodsId", String.valueOf(goodsId)),
                AppboxEventTypes.CATALOG);
    }

    /**
     * 購読カタログ検索
     *
     * @param context    Application context
     * @param searchWord 検索ワード
     * @return 送信の受付が完了するとtrue
     */
    public static boolean search(@NonNull final Context context, @NonNull final String searchWord) {
        // The search word goes to encodeKeyValue as given; this method does no trimming and no
        // emptiness check.
        return EventTrackingUtils.storeEvent(
                context,
                "_S.catalog.search",
                EventTrackingUtils.encodeKeyValue("searchWord", searchWord),
                AppboxEventTypes.CATALOG);
    }

    /**
     * 購読カタログ、タブ選択
     *
     * @param context    Application context
     * @param categoryId タブにセットされているカテゴリID
     * @return 送信の受付が完了するとtrue
     */
    public static boolean tabActive(@NonNull final Context context, final int categoryId) {
        // String.valueOf keeps the sign of a negative id, so -1 is sent as "-1"; the tab is
        // identified only by this id.
        return EventTrackingUtils.storeEvent(
                context,
                "_S.catalog.tab.active",
                EventTrackingUtils.encodeKeyValue("categoryId", String.valueOf(categoryId)),
                AppboxEventTypes.CATALOG);
    }

    /**
     * 購読カタログ、商品をお気に入り登録
     *
     * @param context Application context
     * @param goodsId お気に入り登録した商品ID
     * @return 送信の受付が完了するとtrue
     */
    public static boolean favorite(@NonNull final Context context, final int goodsId) {
        // Builds a one-item list and joins it with buildEventValueString, rather than encoding the
        // single pair with encodeKeyValue as appear does.
        final List<AppboxEventItem> events = new ArrayList<>();
        events.add(new AppboxEventItem("goodsId", String.valueOf(goodsId)));

        return EventTrackingUtils.storeEvent(
                context,
                "_S.catalog.favorite",
                EventTrackingUtils.buildEventValueString(events),
                AppboxEventTypes.CATALOG);
    }

    /**
     * 購読カタログ、個別商品をタップ
     *
     * @param context     Application context
     * @param goodsId     項目が所属する商品のID
     * @param goodsItemId 項目のID
     * @return 送信の受付が完了するとtrue
     */
    public static boolean itemTap(@NonNull final Context context, final int goodsId, final int goodsItemId) {
        // Items keep insertion order, goodsId first and goodsItemId second, and
        // buildEventValueString receives them in that order.
        final List<AppboxEventItem> events = new ArrayList<>();
        events.add(new AppboxEventItem("goodsId", String.valueOf(goodsId)));
        events.add(new AppboxEventItem("goodsItemId", String.valueOf(goodsItemId)));

        return EventTrackingUtils.storeEvent(
                context,
                "_S.catalog.item.tap",
                EventTrackingUtils.buildEventValueString(events),
                AppboxEventTypes.CATALOG);
    }

    /**
     * 購読カタログ一覧画面表示
     *
     * @param context Application context
     * @return 送信の受付が完了するとtrue
     */
    public static boolean listAppear(@NonNull final Context context) {
        // The list screen has no parameters, so null is passed as the value string.
        return EventTrackingUtils.storeEvent(
                context,
                "_S.catalog.list.appear",
                null,
                AppboxEventTypes.CATALOG);
    }

    /**
     * 購読カタログ一覧画面非表示
     *
     * @param context Application context
     * @return 送信の受付が完了するとtrue
     */
    public static boolean listDisappear(@NonNull final Context context) {
        // Mirrors listAppear with the disappear event name and the same null value.
        return EventTrackingUtils.storeEvent(
                context,
                "_S.catalog.list.disappear",
                null,
                AppboxEventTypes.CATALOG);
    }

    /**
     * 購読カタログ、商品をお気に入りから削除
     *
     * @param context Application context
     * @param goodsId お気に入り登録から削除した商品のID
     * @return 送信の受付が完了するとtrue
     */
    public static boolean unfavorite(@NonNull final Context context, final int goodsId) {
        // Builds the same one-item goodsId list as favorite; only the event name tells the two
        // apart.
        final List<AppboxEventItem> events = new ArrayList<>();
        events.add(new AppboxEventItem("goodsId", String.valueOf(goodsId)));

        return EventTrackingUtils.storeEvent(
                context,
                "_S.catalog.unfavorite",
                EventTrackingUtils.buildEventValueString(events),
                AppboxEventTypes.CATALOG);
    }
}
