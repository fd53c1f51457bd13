package jp.quavalor.appbox.core.sdk.tracking;

import android.content.Context;

import androidx.annotation.NonNull;

import jp.quavalor.appbox.core.sdk.common.AppboxEventTypes;
import jp.quavalor.appbox.core.sdk.manager.EventTrackingUtils;

/**
 * お気に入り
 */
public final class AppboxTrackEventFavorite {

    /**
     * 行クリックイベントを送信
     *
     * @param context  Application context
     * @param objectId クリックした対象のID
     * @return 送信の受付が完了すると true
     */
    public static boolean rowTap(@NonNull final Context context, @NonNull final String objectId) {
        // objectId is a string passed as-is, unlike the int ids used by the other trackers.
        return EventTrackingUtils.storeEvent(context, "_S.favorite.row.tap", EventTrackingUtils.encodeKeyValue("objectId", objectId), AppboxEventTypes.FAVORITE);
    }

    /**
     * タブ選択イベントを送信
     *
     * @param context    Application context
     * @param categoryId カテゴリID
     * @return 送信の受付が完了すると true
     */
    public static boolean tabActive(@NonNull final Context context, final int categoryId) {
        // The int category id becomes decimal text, for example 5 gives "5".
        return EventTrackingUtils.storeEvent(context, "_S.favorite.tab.active", EventTrackingUtils.encodeKeyValue("categoryId", String.valueOf(categoryId)), AppboxEventTypes.FAVORITE);
    }

    /**
     * 画面表示イベントを送信
     *
     * @param context Application context
     * @return 送信の受付が完了すると true
     */
    public static boolean appear(@NonNull final Context context) {
        // Screen appear and disappear carry no values.
        return EventTrackingUtils.storeEvent(context, "_S.favorite.appear", null, AppboxEventTypes.FAVORITE);
    }

    /**
     * 画面非表示イベントを送信
     *
     * @param context Application context
     * @return 送信の受付が完了すると true
     */
    public static boolean disappear(@NonNull final Context context) {
        // Like appear, this carries no values.
        return EventTrackingUtils.storeEvent(context, "_S.favorite.disappear", null, AppboxEventTypes.FAVORITE);
    }
}
