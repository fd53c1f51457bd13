/*
 * Reports catalog screen events. Each public method builds a fixed "_S.catalog..." event code and
 * a parameter string, passes both to EventSender.send with EventCategory.CATALOG, and returns its
 * boolean result. Single-value events use the createParams(key, value) form. favorite, unfavorite
 * and itemTap build a list of AppboxEventItem key/value pairs instead. List appear and disappear
 * send null as params. Integer IDs go out as decimal strings, so goodsId 42 becomes "42".
 */
package jp.quavalor.appbox.marketing.sdk.tracking;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import jp.quavalor.appbox.marketing.sdk.data.AppboxEventItem;
import jp.quavalor.appbox.marketing.sdk.event.EventCategory;
import jp.quavalor.appbox.marketing.sdk.event.EventSender;

/**
 * AppboxTrackEvent Catalog
 *
 * カタログイベント
 */
public final class AppboxTrackEventCatalog {

    /**
     * カタログ 出現
     *
     * @param context Context
     * @param goodsId Goods ID
     */
    public static boolean appear(@NonNull final Context context,
                                 final int goodsId) {
        // goodsId is converted with String.valueOf and not range-checked, so -5 is sent as "-5".
        String eventCode = "_S.catalog.appear";
        String params = EventSender.createParams("goodsId", String.valueOf(goodsId));
        return EventSender.send(context, eventCode, params, EventCategory.CATALOG);
    }

    /**
     * カタログ 消失
     *
     * @param context Context
     * @param goodsId Goods ID
     */
    public static boolean disappear(@NonNull final Context context,
                                    final int goodsId) {
        // Same goodsId pair as appear; only the event code differs.
        String eventCode = "_S.catalog.disappear";
        String params = EventSender.createParams("goodsId", String.valueOf(goodsId));
        return EventSender.send(context, eventCode, params, EventCategory.CATALOG);
    }

    /**
     * お気に入り 追加
     *
     * @param context Context
     * @param goodsId Goods ID
     */
    public static boolean favorite(@NonNull final Context context,
                                   final int goodsId) {
        String eventCode = "_S.catalog.favorite";
        // Builds the same single goodsId pair as appear, but through the list overload of
        // createParams.
        List<AppboxEventItem> items = new ArrayList<>();
        items.add(new AppboxEventItem("goodsId", String.valueOf(goodsId)));
        String params = EventSender.createParams(items);
        return EventSender.send(context, eventCode, params, EventCategory.CATALOG);
    }

    /**
     * お気に入り 削除
     *
     * @param context Context
     * @param goodsId Goods ID
     */
    public static boolean unfavorite(@NonNull final Context context,
                                     final int goodsId) {
        String eventCode = "_S.catalog.unfavorite";
        List<AppboxEventItem> items = new ArrayList<>();
        // Mirrors favorite with the unfavorite event code; the pair is again goodsId only.
        items.add(new AppboxEventItem("goodsId", String.valueOf(goodsId)));
        String params = EventSender.createParams(items);
        return EventSender.send(context, eventCode, params, EventCategory.CATALOG);
    }

    /**
     * カタログ 検索
     *
     * @param context    Context
     * @param searchWord 検索ワード
     */
    public static boolean search(@NonNull final Context context,
                                 @NonNull final String searchWord) {
        String eventCode = "_S.catalog.search";
        // searchWord is passed as given, with no trimming or empty check here, so an empty search
        // is still sent.
        String params = EventSender.createParams("searchWord", searchWord);
        return EventSender.send(context, eventCode, params, EventCategory.CATALOG);
    }

    /**
     * カタログ カテゴリータグ アクティブ
     *
     * @param context    Context
     * @param categoryId カテゴリータグID
     */
    public static boolean tabActive(@NonNull final Context context,
                                    final int categoryId) {
        String eventCode = "_S.catalog.tab.active";
        // categoryId travels as a decimal string under the key categoryId.
        String params = EventSender.createParams("categoryId", String.valueOf(categoryId));
        return EventSender.send(context, eventCode, params, EventCategory.CATALOG);
    }

    /**
     * カタログ リスト 出現
     *
     * @param context Context
     */
    public static boolean listAppear(@NonNull final Context context) {
        // List events carry no parameters, so null is passed as params.
        return EventSender.send(context, "_S.catalog.list.appear", null, EventCategory.CATALOG);
    }

    /**
     * カタログ リスト 消失
     *
     * @param context Context
     */
    public static boolean listDisappear(@NonNull final Context context) {
        return EventSender.send(context, "_S.catalog.list.disappear", null, EventCategory.CATALOG);
    }

    /**
     * カタログ アイテム タップ
     *
     * @param context     Context
     * @param goodsId     商品ID
     * @param goodsItemId 商品明細ID
     */
    public static boolean itemTap(@NonNull final Context context,
                                  final int goodsId,
                                  final int goodsItemId) {
        String eventCode = "_S.catalog.item.tap";
        // Pairs are added in order goodsId then goodsItemId, and createParams receives them in
        // that order. For example, 10 and 3 give goodsId=10 and goodsItemId=3.
        List<AppboxEventItem> items = new ArrayList<>();
        items.add(new AppboxEventItem("goodsId", String.valueOf(goodsId)));
        items.add(new AppboxEventItem("goodsItemId", String.valueOf(goodsItemId)));
        String params = EventSender.createParams(items);
        return EventSender.send(context, eventCode, params, EventCategory.CATALOG);
    }

}
