/*
 * Records coupon screen and favorite events with the COUPON event type through
 * EventTrackingUtils.storeEvent. appear, disappear, favorite and unfavorite share one payload
 * shape. uuid and name are always included, storeUuid and storeName follow only when they are
 * non-null, and the list is joined with buildEventValueString. The two list-screen methods send
 * null instead of values. Every method returns the storeEvent result directly.
 */
package jp.quavalor.appbox.core.sdk.tracking;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import jp.quavalor.appbox.core.sdk.common.AppboxEventTypes;
import jp.quavalor.appbox.core.sdk.manager.EventListHelper;
import jp.quavalor.appbox.core.sdk.manager.EventTrackingUtils;
import jp.quavalor.appbox.core.sdk.model.AppboxEventItem;

/**
 * クーポン
 */
public final class AppboxTrackEventCoupon {

    /**
     * クーポン画面表示
     *
     * @param context Context
     * @param uuid クーポンのID
     * @param name クーポンの名前
     * @param storeUuid 店舗ID
     * @param storeName 店舗名
     * @return 送信の受付が完了すると true
     */
    public static boolean appear(@NonNull final Context context, @NonNull final String uuid, @NonNull final String name, @Nullable final String storeUuid, @Nullable final String storeName) {
        // Items stay in this order: uuid, then name, then whichever optional store fields are
        // present.
        final List<AppboxEventItem> list = new ArrayList<>();
        list.add(new AppboxEventItem("uuid", uuid));
        list.add(new AppboxEventItem("name", name));
        // A null store id is left out entirely; an empty string is still added, because only null
        // is checked here.
        if (storeUuid != null) {
            EventListHelper.addEventItem("storeUuid", storeUuid, list);
        }
        // Checked separately from storeUuid, so a store name can be sent without an id, and an id
        // without a name.
        if (storeName != null) {
            EventListHelper.addEventItem("storeName", storeName, list);
        }
        // Example: storeUuid null and storeName "Main" give the items uuid, name and storeName, in
        // that order.
        final String values = EventTrackingUtils.buildEventValueString(list);

        return EventTrackingUtils.storeEvent(context, "_S.coupon.appear", values, AppboxEventTypes.COUPON);
    }

    /**
     * クーポン画面非表示イベントを送信
     *
     * @param context Context
     * @param uuid クーポンのID
     * @param name クーポンの名前
     * @param storeUuid 店舗ID
     * @param storeName 店舗名
     * @return 送信の受付が完了すると true
     */
    public static boolean disappear(@NonNull final Context context, @NonNull final String uuid, @NonNull final String name, @Nullable final String storeUuid, @Nullable final String storeName) {
        // Builds the same payload as appear, with the same null checks; only the event name
        // differs.
        final List<AppboxEventItem> list = new ArrayList<>();
        list.add(new AppboxEventItem("uuid", uuid));
        list.add(new AppboxEventItem("name", name));
        if (storeUuid != null) {
            EventListHelper.addEventItem("storeUuid", storeUuid, list);
        }
        if (storeName != null) {
            EventListHelper.addEventItem("storeName", storeName, list);
        }
        final String values = EventTrackingUtils.buildEventValueString(list);
        return EventTrackingUtils.storeEvent(context, "_S.coupon.disappear", values, AppboxEventTypes.COUPON);
    }

    /**
     * クーポンのお気に入り登録イベントを送信
     *
     * @param context Context
     * @param uuid クーポンのID
     * @param name クーポンの名前
     * @param storeUuid 店舗ID
     * @param storeName 店舗名
     * @return 送信の受付が完了すると true
     */
    public static boolean favorite(@NonNull final Context context, @NonNull final String uuid, @NonNull final String name, @Nullable final String storeUuid, @Nullable final String storeName) {
        // Same four-field payload, with storeUuid and storeName skipped when they are null.
        final List<AppboxEventItem> list = new ArrayList<>();
        list.add(new AppboxEventItem("uuid", uuid));
        list.add(new AppboxEventItem("name", name));
        if (storeUuid != null) {
            EventListHelper.addEventItem("storeUuid", storeUuid, list);
        }
        if (storeName != null) {
            EventListHelper.addEventItem("storeName", storeName, list);
        }
        final String values = EventTrackingUtils.buildEventValueString(list);
        return EventTrackingUtils.storeEvent(context, "_S.coupon.favorite", values, AppboxEventTypes.COUPON);
    }

    /**
     * クーポンのお気に入り解除イベントを送信
     *
     * @param context Context
     * @param uuid クーポンのID
     * @param name クーポンの名前
     * @param storeUuid 店舗ID
     * @param storeName 店舗名
     * @return 送信の受付が完了すると true
     */
    public static boolean unfavorite(@NonNull final Context context, @NonNull final String uuid, @NonNull final String name, @Nullable final String storeUuid, @Nullable final String storeName) {
        // Same payload as favorite, so registering and removing a favorite carry the same keys.
        final List<AppboxEventItem> list = new ArrayList<>();
        list.add(new AppboxEventItem("uuid", uuid));
        list.add(new AppboxEventItem("name", name));
        if (storeUuid != null) {
            EventListHelper.addEventItem("storeUuid", storeUuid, list);
        }
        if (storeName != null) {
            EventListHelper.addEventItem("storeName", storeName, list);
        }
        final String values = EventTrackingUtils.buildEventValueString(list);
        return EventTrackingUtils.storeEvent(context, "_S.coupon.unfavorite", values, AppboxEventTypes.COUPON);
    }

    /**
     * クーポン一覧画面表示イベントを送信
     *
     * @param context Context
     * @return 送信の受付が完了すると true
     */
    public static boolean listAppear(@NonNull final Context context) {
        // Sends only the event name and the type, with null as the value string.
        return EventTrackingUtils.storeEvent(context, "_S.coupon.list.appear", null, AppboxEventTypes.COUPON);
    }

    /**
     * クーポン一覧画面非表示イベントを送信
     *
     * @param context Context
     * @return 送信の受付が完了すると true
     */
    public static boolean listDisappear(@NonNull final Context context) {
        // Mirrors listAppear with the disappear event name.
        return EventTrackingUtils.storeEvent(context, "_S.coupon.list.disappear", null, AppboxEventTypes.COUPON);
    }

}
