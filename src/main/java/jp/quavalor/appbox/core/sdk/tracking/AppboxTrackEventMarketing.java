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
 * マーケティング
 */
public final class AppboxTrackEventMarketing {

    /**
     * メッセージの詳細画面で画面の表示を検知したことを送信
     *
     * @param context   Application context
     * @param messageId メッセージのID
     * @param patternId パターンのID
     * @return 送信の受付が完了するとtrue
     */
    public static boolean detailAppear(@NonNull final Context context, final long messageId, final long patternId) {
        // messageId is always first. patternId, when present, follows it.
        final List<AppboxEventItem> list = new ArrayList<>();
        list.add(new AppboxEventItem("messageId", String.valueOf(messageId)));
        // A patternId of 0 counts as absent, so the key is left out. Any other value, including a
        // negative one, is sent.
        if (patternId != 0) {
            list.add(new AppboxEventItem("patternId", String.valueOf(patternId)));
        }
        final String values = EventTrackingUtils.buildEventValueString(list);

        return EventTrackingUtils.storeEvent(context, "_S.detail.appear", values, AppboxEventTypes.MARKETING);
    }

    /**
     * メッセージの詳細画面が閉じたことを検知したことを送信
     *
     * @param context   Application context
     * @param messageId メッセージのID
     * @param patternId パターンのID
     * @return 送信の受付が完了するとtrue
     */
    public static boolean detailDisappear(@NonNull final Context context, final long messageId, final long patternId) {
        // Same list as detailAppear.
        final List<AppboxEventItem> list = new ArrayList<>();
        list.add(new AppboxEventItem("messageId", String.valueOf(messageId)));
        if (patternId != 0) {
            list.add(new AppboxEventItem("patternId", String.valueOf(patternId)));
        }
        final String values = EventTrackingUtils.buildEventValueString(list);

        return EventTrackingUtils.storeEvent(context, "_S.detail.disappear", values, AppboxEventTypes.MARKETING);
    }

    /**
     * デバイスを検知したことを送信
     *
     * @param context    Application context
     * @param deviceType デバイスの種類 (wifi | bluetooth)
     * @param deviceId   デバイスの種類ごとの ID
     * @param rssi       デバイスまでの電波強度
     * @return 送信の受付が完了するとtrue
     */
    public static boolean deviceIn(@NonNull final Context context, @NonNull final String deviceType,
                                   @NonNull final String deviceId, final int rssi) {
        // Only the exact, case-sensitive strings "wifi" and "bluetooth" map to an event. Any other
        // value, such as "WiFi" or "", leaves this empty.
        String eventName = "";
        if (deviceType.equals("wifi")) {
            eventName = "_wifi.in";
        } else if (deviceType.equals("bluetooth")) {
            eventName = "_bluetooth.in";
        }

        if (!eventName.isEmpty()) {
            // The values are joined by hand, not through encodeKeyValue. deviceId goes in raw,
            // followed by the rssi key. For example, "ab" with -60 gives "ab&rssi=-60".
            return EventTrackingUtils.storeEvent(context, eventName, deviceId + "&rssi=" + rssi, AppboxEventTypes.MARKETING);
        }

        // An unknown deviceType stores nothing and returns false.
        return false;
    }

    /**
     * デバイスが検知できなくなったことを送信
     *
     * @param context    Application context
     * @param deviceType デバイスの種類 (wifi | bluetooth)
     * @param deviceId   デバイスの種類ごとの ID
     * @param maxRssi    デバイスまでの最大の電波強度
     * @return 送信の受付が完了するとtrue
     */
    public static boolean deviceOut(@NonNull final Context context, @NonNull final String deviceType,
                                    @NonNull final String deviceId, final int maxRssi) {

        String eventName = "";
        if (deviceType.equals("wifi")) {
            eventName = "_wifi.out";
        } else if (deviceType.equals("bluetooth")) {
            eventName = "_bluetooth.out";
        }

        if (!eventName.isEmpty()) {
            // Same raw joining as deviceIn, using the maxRssi key. For example, "ab" with -45
            // gives "ab&maxRssi=-45".
            return EventTrackingUtils.storeEvent(context, eventName, deviceId + "&maxRssi=" + maxRssi, AppboxEventTypes.MARKETING);
        }

        return false;
    }

    /**
     * アプリ内メッセージの表示イベントを送信
     *
     * @param context     Application context
     * @param conditionId 条件ID
     * @param messageId   メッセージID
     * @param deliveryId  配信ID
     * @return 送信の受付が完了するとtrue
     */
    public static boolean inappAppear(@NonNull final Context context, @NonNull final String conditionId,
                                      @NonNull final String messageId,
                                      @NonNull final String deliveryId) {

        final List<AppboxEventItem> list = new ArrayList<>();
        // The in-app events use snake_case keys, unlike the camelCase keys used elsewhere.
        list.add(new AppboxEventItem("condition_id", conditionId));
        list.add(new AppboxEventItem("message_id", messageId));
        list.add(new AppboxEventItem("delivery_id", deliveryId));
        final String values = EventTrackingUtils.buildEventValueString(list);

        return EventTrackingUtils.storeEvent(context, "_inapp.appear", values, AppboxEventTypes.MARKETING);
    }

    /**
     * アプリ内メッセージ内でクリックをしたことを送信
     *
     * @param context           Application context
     * @param conditionId       条件ID
     * @param messageId         メッセージID
     * @param deliveryId        配信ID
     * @param buttonName        画像/ボタンの名前
     * @param target            クリック対象のほかに付加する値
     * @param otherTargetEvents 同じ値で送信するイベント、ない場合はnull
     * @return 送信の受付が完了するとtrue
     */

    public static boolean inappClick(@NonNull final Context context, @NonNull final String conditionId,
                                     @NonNull final String messageId,
                                     @NonNull final String deliveryId,
                                     @NonNull final String buttonName,
                                     @Nullable final List<AppboxEventItem> target,
                                     @Nullable final List<String> otherTargetEvents) {
        final List<AppboxEventItem> list = new ArrayList<>();
        list.add(new AppboxEventItem("condition_id", conditionId));
        list.add(new AppboxEventItem("message_id", messageId));
        // delivery_id goes through EventListHelper.addEventItem, while the other two ids are added
        // directly.
        EventListHelper.addEventItem("delivery_id", deliveryId, list);
        // Caller items are appended after the three ids, in their own order. A null or empty
        // target adds nothing.
        if (target != null && target.size() > 0) {
            list.addAll(target);
        }

        // buttonName is inserted as-is. For example, "ok" gives "_inapp.button_ok.click".
        final String eventName = String.format("_inapp.button_%s.click", buttonName);
        final String values = EventTrackingUtils.buildEventValueString(list);

        //追加のイベントを先に送信する
        if (otherTargetEvents != null && otherTargetEvents.size() > 0) {
            // Each extra tag is stored with the same values string. Duplicate tags are stored
            // twice. Their results are ignored, so the return value reflects only the main click
            // event.
            for (String eventTag : otherTargetEvents) {
                EventTrackingUtils.storeEvent(context, eventTag, values, AppboxEventTypes.MARKETING);
            }
        }


        return EventTrackingUtils.storeEvent(context, eventName, values, AppboxEventTypes.MARKETING);
    }

    /**
     * メッセージ一覧画面表示
     *
     * @param context Application context
     * @return 送信の受付が完了するとtrue
     */
    public static boolean listAppear(@NonNull final Context context) {
        return EventTrackingUtils.storeEvent(context, "_S.list.appear", null, AppboxEventTypes.MARKETING);
    }

    /**
     * メッセージ一覧画面非表示
     *
     * @param context Application context
     * @return 送信の受付が完了するとtrue
     */
    public static boolean listDisappear(@NonNull final Context context) {
        return EventTrackingUtils.storeEvent(context, "_S.list.disappear", null, AppboxEventTypes.MARKETING);
    }

    /**
     * ボタンから外部URLを開く
     *
     * @param context   Application context
     * @param messageId メッセージのID
     * @param patternId パターンのID
     * @param url       遷移先のURL文字列
     * @return 送信の受付が完了するとtrue
     */
    public static boolean openUrlButton(@NonNull final Context context, final long messageId, final long patternId, @NonNull final String url) {
        // openUrlButton and openUrlHtml share one event name and differ only in the src value.
        final List<AppboxEventItem> list = new ArrayList<>();
        list.add(new AppboxEventItem("messageId", String.valueOf(messageId)));
        list.add(new AppboxEventItem("src", "button"));
        // url goes through EventListHelper.addEventItem, and the optional patternId comes after
        // it.
        EventListHelper.addEventItem("url", url, list);
        if (patternId != 0) {
            list.add(new AppboxEventItem("patternId", String.valueOf(patternId)));
        }
        final String values = EventTrackingUtils.buildEventValueString(list);

        return EventTrackingUtils.storeEvent(context, "_S.detail.openUrl", values, AppboxEventTypes.MARKETING);
    }

    /**
     * リンク URL を開く
     *
     * @param context   Application context
     * @param messageId メッセージのID
     * @param patternId パターンのID
     * @param url       遷移先のURL文字列
     * @return 送信の受付が完了するとtrue
     */
    public static boolean openUrlHtml(@NonNull final Context context, final long messageId, final long patternId, @NonNull final String url) {
        // Same list as openUrlButton, except that src is "link".
        final List<AppboxEventItem> list = new ArrayList<>();
        list.add(new AppboxEventItem("messageId", String.valueOf(messageId)));
        list.add(new AppboxEventItem("src", "link"));
        EventListHelper.addEventItem("url", url, list);
        if (patternId != 0) {
            list.add(new AppboxEventItem("patternId", String.valueOf(patternId)));
        }
        final String values = EventTrackingUtils.buildEventValueString(list);

        return EventTrackingUtils.storeEvent(context, "_S.detail.openUrl", values, AppboxEventTypes.MARKETING);
    }

    /**
     * プッシュ通知からアプリを開いた
     *
     * @param context   Application context
     * @param messageId メッセージのID
     * @param patternId パターンのID
     * @return 送信の受付が完了するとtrue
     */
    public static boolean pushOpen(@NonNull final Context context, @NonNull final String messageId, @Nullable final String patternId) {
        // Here the ids are strings. Only a null patternId is left out, so "" or "0" is still sent,
        // unlike the long-based check against 0.
        final List<AppboxEventItem> list = new ArrayList<>();
        list.add(new AppboxEventItem("messageId", messageId));
        list.add(new AppboxEventItem("src", "notification"));
        if (patternId != null) {
            list.add(new AppboxEventItem("patternId", patternId));
        }
        final String values = EventTrackingUtils.buildEventValueString(list);
        return EventTrackingUtils.storeEvent(context, "_S.push.open", values, AppboxEventTypes.MARKETING);
    }

    /**
     * 端末に通知がきたことを送信
     *
     * @param context   Application context
     * @param messageId メッセージのID
     * @param patternId パターンのID
     * @return 送信の受付が完了するとtrue
     */
    public static boolean pushReceive(@NonNull final Context context, @NonNull final String messageId, @Nullable final String patternId) {
        // This event has no src key, and both items go through EventListHelper.addEventItem.
        final List<AppboxEventItem> list = new ArrayList<>();
        EventListHelper.addEventItem("messageId", messageId, list);
        if (patternId != null) {
            EventListHelper.addEventItem("patternId", patternId, list);
        }
        final String values = EventTrackingUtils.buildEventValueString(list);

        return EventTrackingUtils.storeEvent(context, "_push.receive", values, AppboxEventTypes.MARKETING);
    }

    /**
     * セグメントの登録確認ダイアログを表示したことを送信
     *
     * @param context Application context
     * @return 送信の受付が完了するとtrue
     */
    public static boolean segmentConfirmAppear(@NonNull final Context context) {
        // The segment dialog events carry no values.
        return EventTrackingUtils.storeEvent(context, "_segment.confirm.appear", null, AppboxEventTypes.MARKETING);
    }

    /**
     * セグメントの登録確認ダイアログでキャンセルをしたことを送信
     *
     * @param context Application context
     * @return 送信の受付が完了するとtrue
     */
    public static boolean segmentConfirmCancel(@NonNull final Context context) {
        return EventTrackingUtils.storeEvent(context, "_segment.confirm.cancel", null, AppboxEventTypes.MARKETING);
    }

    /**
     * セグメントの登録確認ダイアログを閉じたことを送信
     *
     * @param context Application context
     * @return 送信の受付が完了するとtrue
     */
    public static boolean segmentConfirmDisappear(@NonNull final Context context) {
        return EventTrackingUtils.storeEvent(context, "_segment.confirm.disappear", null, AppboxEventTypes.MARKETING);
    }

    /**
     * セグメントの登録確認ダイアログで送信ボタンを押したことを送信
     *
     * @param context Application context
     * @return 送信の受付が完了するとtrue
     */
    public static boolean segmentConfirmSend(@NonNull final Context context) {
        return EventTrackingUtils.storeEvent(context, "_segment.confirm.send", null, AppboxEventTypes.MARKETING);
    }

    /**
     * セグメントの選択画面を表示したことを送信
     *
     * @param context Application context
     * @param keyId   セグメントのID
     * @return 送信の受付が完了するとtrue
     */
    public static boolean segmentSelectAppear(@NonNull final Context context, final int keyId) {
        // key_id is snake_case. The int becomes decimal text, for example 3 gives "3".
        return EventTrackingUtils.storeEvent(context, "_segment.select.appear", EventTrackingUtils.encodeKeyValue("key_id", String.valueOf(keyId)), AppboxEventTypes.MARKETING);
    }

    /**
     * セグメントの選択画面を閉じたことを送信
     *
     * @param context Application context
     * @param keyId   セグメントのID
     * @return 送信の受付が完了するとtrue
     */
    public static boolean segmentSelectDisappear(@NonNull final Context context, final int keyId) {
        return EventTrackingUtils.storeEvent(context, "_segment.select.disappear", EventTrackingUtils.encodeKeyValue("key_id", String.valueOf(keyId)), AppboxEventTypes.MARKETING);
    }

    /**
     * ユーザーのロケーション設定の変更を送信
     *
     * @param context        Application context
     * @param locationStatus ロケーションの設定(true -> ON, false -> OFF)
     * @return 送信の受付が完了するとtrue
     */
    public static boolean updateLocationStatus(@NonNull final Context context, final boolean locationStatus) {
        // updateLocationStatus, updatePushStatus and updateStatus all use "_update.status". Which
        // keys are present tells them apart. The values are "true" or "false".
        return EventTrackingUtils.storeEvent(context, "_update.status", EventTrackingUtils.encodeKeyValue("locationEnabled", String.valueOf(locationStatus)), AppboxEventTypes.MARKETING);
    }

    /**
     * ユーザーの通知設定の変更を送信
     *
     * @param context    Application context
     * @param pushStatus 通知設定(true -> ON, false -> OFF)
     * @return 送信の受付が完了するとtrue
     */
    public static boolean updatePushStatus(@NonNull final Context context, final boolean pushStatus) {
        return EventTrackingUtils.storeEvent(context, "_update.status", EventTrackingUtils.encodeKeyValue("pushEnabled", String.valueOf(pushStatus)), AppboxEventTypes.MARKETING);
    }

    /**
     * ユーザーの通知設定とロケーションの変更を送信
     *
     * @param context        Application context
     * @param pushStatus     通知設定(True ->ON, false ->OFF)
     * @param locationStatus ロケーションの設定(True ->ON, false ->OFF)
     * @return 送信の受付が完了するとtrue
     */
    public static boolean updateStatus(@NonNull final Context context, final boolean pushStatus, final boolean locationStatus) {
        final List<AppboxEventItem> list = new ArrayList<>();
        // pushEnabled always comes before locationEnabled.
        list.add(new AppboxEventItem("pushEnabled", String.valueOf(pushStatus)));
        list.add(new AppboxEventItem("locationEnabled", String.valueOf(locationStatus)));

        final String values = EventTrackingUtils.buildEventValueString(list);

        return EventTrackingUtils.storeEvent(context, "_update.status", values, AppboxEventTypes.MARKETING);
    }
}
