/*
 * Records in-store message events; each one sends the store id under the key storeId with the
 * INSTORE event type and returns the storeEvent result. appear, skip and use share this payload
 * and differ only in the event name.
 */
package jp.quavalor.appbox.core.sdk.tracking;

import android.content.Context;

import androidx.annotation.NonNull;

import jp.quavalor.appbox.core.sdk.common.AppboxEventTypes;
import jp.quavalor.appbox.core.sdk.manager.EventTrackingUtils;

/**
 * in-Store
 */
public final class AppboxTrackEventInstore {

    /**
     * in-Storeのメッセージが表示されたことを記録します。
     *
     * @param context Application context
     * @param storeId 購読店舗ID
     * @return 送信の受付が完了するとtrue
     */
    public static boolean appear(@NonNull final Context context, final int storeId) {
        // storeId is encoded as decimal text; for example, 7 is sent as "7".
        return EventTrackingUtils.storeEvent(
                context,
                "_S.instore.appear",
                EventTrackingUtils.encodeKeyValue("storeId", String.valueOf(storeId)),
                AppboxEventTypes.INSTORE);
    }

    /**
     * in-Storeのメッセージがスキップされたことを記録します。
     *
     * @param context Application context
     * @param storeId 購読店舗ID
     * @return 送信の受付が完了するとtrue
     */
    public static boolean skip(@NonNull final Context context, final int storeId) {
        // Same payload as appear, so all three events carry the same storeId key.
        return EventTrackingUtils.storeEvent(
                context,
                "_S.instore.skip",
                EventTrackingUtils.encodeKeyValue("storeId", String.valueOf(storeId)),
                AppboxEventTypes.INSTORE);
    }

    /**
     * in-Storeのメッセージが利用されたことを記録します。
     *
     * @param context Application context
     * @param storeId 購読店舗ID
     * @return 送信の受付が完了するとtrue
     */
    public static boolean use(@NonNull final Context context, final int storeId) {
        // Only the event name differs from appear and skip.
        return EventTrackingUtils.storeEvent(
                context,
                "_S.instore.use",
                EventTrackingUtils.encodeKeyValue("storeId", String.valueOf(storeId)),
                AppboxEventTypes.INSTORE);
    }
}
