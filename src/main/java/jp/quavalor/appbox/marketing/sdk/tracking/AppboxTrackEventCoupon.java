/*
 * Reports coupon events under EventCategory.COUPON. appear, disappear, favorite and unfavorite
 * share one parameter layout: uuid and name come first, and storeUuid and storeName follow only
 * when they are non-null. List appear and disappear send null params. Each method returns
 * EventSender.send's boolean result.
 */
package jp.quavalor.appbox.marketing.sdk.tracking;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import jp.quavalor.appbox.marketing.sdk.data.AppboxEventItem;
import jp.quavalor.appbox.marketing.sdk.event.EventCategory;
import jp.quavalor.appbox.marketing.sdk.event.EventSender;

/**
 * AppboxTrackEvent Coupon
 *
 * クーポンイベント
 */
public final class AppboxTrackEventCoupon {

    /**
     * クーポン 出現
     *
     * @param context    Context
     * @param uuid       クーポンコード
     * @param name       クーポンタイトル
     * @param storeUuid  店舗コード
     * @param storeName  店舗名
     */
    public static boolean appear(@NonNull final Context context,
                                 @NonNull final String uuid,
                                 @NonNull final String name,
                                 @Nullable final String storeUuid,
                                 @Nullable final String storeName) {
        String eventCode = "_S.coupon.appear";
        List<AppboxEventItem> items = new ArrayList<>();
        // uuid and name are added with no null check, relying on their @NonNull contract.
        items.add(new AppboxEventItem("uuid", uuid));
        items.add(new AppboxEventItem("name", name));
        // The store fields are optional and omitted when null, so a coupon without a store sends
        // just uuid and name. An empty string is not null and is still sent.
        if (storeUuid != null) items.add(new AppboxEventItem("storeUuid", storeUuid));
        if (storeName != null) items.add(new AppboxEventItem("storeName", storeName));
        String params = EventSender.createParams(items);
        return EventSender.send(context, eventCode, params, EventCategory.COUPON);
    }

    /**
     * クーポン 消失
     *
     * @param context    Context
     * @param uuid       クーポンコード
     * @param name       クーポンタイトル
     * @param storeUuid  店舗コード
     * @param storeName  店舗名
     */
    public static boolean disappear(@NonNull final Context context,
                                    @NonNull final String uuid,
                                    @NonNull final String name,
                                    @Nullable final String storeUuid,
                                    @Nullable final String storeName) {
        String eventCode = "_S.coupon.disappear";
        List<AppboxEventItem> items = new ArrayList<>();
        // Same layout as appear: uuid, name, then the store fields when present.
        items.add(new AppboxEventItem("uuid", uuid));
        items.add(new AppboxEventItem("name", name));
        if (storeUuid != null) items.add(new AppboxEventItem("storeUuid", storeUuid));
        if (storeName != null) items.add(new AppboxEventItem("storeName", storeName));
        String params = EventSender.createParams(items);
        return EventSender.send(context, eventCode, params, EventCategory.COUPON);
    }

    /**
     * お気に入り 追加
     *
     * @param context    Context
     * @param uuid       クーポンコード
     * @param name       クーポンタイトル
     * @param storeUuid  店舗コード
     * @param storeName  店舗名
     */
    public static boolean favorite(@NonNull final Context context,
                                   @NonNull final String uuid,
                                   @NonNull final String name,
                                   @Nullable final String storeUuid,
                                   @Nullable final String storeName) {
        String eventCode = "_S.coupon.favorite";
        List<AppboxEventItem> items = new ArrayList<>();
        // Favorite uses the identical parameter layout; only the event code changes.
        items.add(new AppboxEventItem("uuid", uuid));
        items.add(new AppboxEventItem("name", name));
        if (storeUuid != null) items.add(new AppboxEventItem("storeUuid", storeUuid));
        if (storeName != null) items.add(new AppboxEventItem("storeName", storeName));
        String params = EventSender.createParams(items);
        return EventSender.send(context, eventCode, params, EventCategory.COUPON);
    }

    /**
     * お気に入り 削除
     *
     * @param context    Context
     * @param uuid       クーポンコード
     * @param name       クーポンタイトル
     * @param storeUuid  店舗コード
     * @param storeName  店舗名
     */
    public static boolean unfavorite(@NonNull final Context context,
                                     @NonNull final String uuid,
                                     @NonNull final String name,
                                     @Nullable final String storeUuid,
                                     @Nullable final String storeName) {
        String eventCode = "_S.coupon.unfavorite";
        List<AppboxEventItem> items = new ArrayList<>();
        items.add(new AppboxEventItem("uuid", uuid));
        items.add(new AppboxEventItem("name", name));
        // Null store values are dropped here as in the other coupon events.
        if (storeUuid != null) items.add(new AppboxEventItem("storeUuid", storeUuid));
        if (storeName != null) items.add(new AppboxEventItem("storeName", storeName));
        String params = EventSender.createParams(items);
        return EventSender.send(context, eventCode, params, EventCategory.COUPON);
    }

    /**
     * クーポン リスト 出現
     *
     * @param context Context
     */
    public static boolean listAppear(@NonNull final Context context) {
        // List events carry no parameters, so params is null.
        return EventSender.send(context, "_S.coupon.list.appear", null, EventCategory.COUPON);
    }

    /**
     * クーポン リスト 消失
     *
     * @param context Context
     */
    public static boolean listDisappear(@NonNull final Context context) {
        return EventSender.send(context, "_S.coupon.list.disappear", null, EventCategory.COUPON);
    }

}
