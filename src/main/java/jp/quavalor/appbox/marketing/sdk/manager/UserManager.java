/*
 * Keeps the server's copy of this user's push and location permission flags in step with the
 * device. The daily check in onCheckUpdateStatus asks isUserStatusChanged whether the current
 * flags differ from the snapshot saved under "appbox_old_send_value". It then sends through
 * sendUserStatus, and only after a successful send does trackStatusChange emit tracking events
 * against that earlier snapshot. registerFcmToken and onSendUserStatus share the same
 * sendUserStatus path, and every method is static, with state read from PrefsStore, DeviceStatus
 * and AppboxCore.
 */
package jp.quavalor.appbox.marketing.sdk.manager;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.quavalor.appbox.core.sdk.AppboxCore;
import jp.quavalor.appbox.core.sdk.tracking.AppboxTrackEventMarketing;
import jp.quavalor.appbox.marketing.sdk.common.AlarmScheduler;
import jp.quavalor.appbox.marketing.sdk.common.AppUtils;
import jp.quavalor.appbox.marketing.sdk.common.AppboxCallbackDispatcher;
import jp.quavalor.appbox.marketing.sdk.common.FeatureFlags;
import jp.quavalor.appbox.marketing.sdk.common.KeyValuePair;
import jp.quavalor.appbox.marketing.sdk.common.PLog;
import jp.quavalor.appbox.marketing.sdk.common.PrefsStore;
import jp.quavalor.appbox.marketing.sdk.device.DeviceStatus;
import jp.quavalor.appbox.marketing.sdk.net.UserUpdateRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserManager {

    /**
     * ユーザーIDが登録済みかを返す.
     * @param context コンテキスト
     * @return true:登録済 false:未登録
     */
    public static boolean isSdkInitialized(Context context) {
        // 登録済ユーザーIDの取得
        String savedUserId = PrefsStore.getUserId(context);

        // Only a null stored ID counts as unregistered; an empty string still returns true.
        if (savedUserId == null) {       // 未登録の場合
            return false;
        }
        return true;
    }

    /**
     * 前回のステータスと比較し、変更された許可状態のトラッキングイベントを送信する.
     * @param context コンテキスト
     * @param lastSentStatus 前回送信したステータスJSON
     */
    private static void trackStatusChange(Context context, String lastSentStatus) {
        // プッシュの許可状態
        boolean pushEnabled = PrefsStore.isPushEnabled(context);
        // 位置情報の許可状態を取得
        boolean locationEnabled = DeviceStatus.isLocationEnabled(context);

        // Both flags start false, so if the snapshot cannot be parsed no tracking event is sent.
        boolean pushChanged = false;
        boolean locationChanged = false;

        try {
            // ユーザープロパティのステータスチェック
            JSONObject json = getStatusJson(context, lastSentStatus);

            // プッシュの許可状態が前回のステータスと異なる場合
            pushChanged = isStatusChanged(json, "push_enabled", pushEnabled);
            // 位置情報の許可状態が前回のステータスと異なる場合
            locationChanged = isStatusChanged(json, "location_enabled", locationEnabled);

            // A change in both flags sends one combined event instead of two; for example, push
            // going from true to false with location unchanged sends only updatePushStatus.
            if(pushChanged && locationChanged) {
                AppboxTrackEventMarketing.updateStatus(context, pushEnabled, locationEnabled);
            } else if(pushChanged) {
                AppboxTrackEventMarketing.updatePushStatus(context, pushEnabled); // トラッキングイベントを送信
            } else if(locationChanged) {
                AppboxTrackEventMarketing.updateLocationStatus(context, locationEnabled); // トラッキングイベントを送信
            }
        } catch (JSONException e){
            PLog.e(e);
        }
    }

    /**
     * 前回のステータスとの比較
     * @param json ユーザーステータスJSON
     * @param key ステータスキー
     * @param nowStatus 最新のステータス
     *
     * @return true:ステータスが異なる false:ステータスが同じ
     */
    public static boolean isStatusChanged(JSONObject json, String key, boolean nowStatus) throws JSONException {

        // A missing key counts as unchanged, so a snapshot without "location_enabled" never
        // reports a location change.
        if(!json.has(key)) {
            return false;
        }
        // getBoolean throws JSONException when the stored value is not a boolean or a
        // "true"/"false" string, and the callers catch that.
        Boolean status = json.getBoolean(key); // 該当ステータス

        // 前回とフラグが異なる場合
        return status.compareTo(nowStatus) != 0;
    }

    /**
     * ユーザープロパティステータスの取得.
     * @param context コンテキスト
     * @param lastSentStatus 前回送信したステータスJSON
     * @return ステータスJSON
     */
    public static JSONObject getStatusJson(Context context, String lastSentStatus) throws JSONException {
        // With no saved snapshot, the baseline is built from the current device state, so push
        // always compares equal and the first check reports no push change.
        if(lastSentStatus != null ) {
            return new JSONObject(lastSentStatus);// 前回送信したステータスから取得
        } else {
            JSONObject json = new JSONObject();
            json.put("push_enabled", PrefsStore.isPushEnabled(context));
            // The location baseline here comes from isLocationPermitted, while the callers compare
            // it against isLocationEnabled.
            json.put("location_enabled", DeviceStatus.isLocationPermitted(context));
            return json;// ステータスを端末から取得
        }
    }

    /**
     * ユーザープロパティステータス確認.
     * 日付更新時
     * @param context コンテキスト
     */
    public static void onCheckUpdateStatus(final Context context) {
        PLog.d("<DAILY_DBG> PUserManager.onCheckUpdateStatus()");

        // ユーザーIDが登録されていない場合はステータス確認しない
        if(TextUtils.isEmpty(AppboxCore.getUserId(context))) {
            PLog.d("<DAILY_DBG> user ID is empty.");
            // TextUtils.isEmpty treats both null and "" as missing, whereas onCheckUserStatus
            // stops only on null.
            return;
        }

        // ユーザステータス変更有りの場合
        if(isUserStatusChanged(context)) {
            // 前回のステータスを取得
            String lastSentStatus = PrefsStore.getStringOrNull(context, "appbox_old_send_value");// 送信時Key
            PLog.d("<DAILY_DBG> UserStatus changed.");
            // ステータスチェック
            if(sendUserStatus(context)) {
                // The comparison uses the snapshot read before sending, and events go out only
                // when the send succeeded.
                trackStatusChange(context, lastSentStatus);
            }
        }
    }

    /**
     * ユーザープロパティステータス確認.
     * @param context コンテキスト
     */
    public static void onCheckUserStatus(final Context context) {
        PLog.d("<CHECK_USERSTATUS_DBG> PUserManager.onCheckUserStatus()");

        // ユーザーIDが登録されていない場合はステータス確認しない
        if (AppboxCore.getUserId(context) == null) {
            // Only a null ID stops here; an empty ID still leads to a send.
            return;
        }
        // ステータス確認
        onSendUserStatus(context);
    }

    /**
     * FCMトークンをサーバに通知する.
     * @param context コンテキスト
     */
    public static void registerFcmToken(Context context) {
        PLog.d("<INIT_DBG> FCM Token register Start.");
        // FCM非対象時は処理しない
        if (!FeatureFlags.isFcmEnabled(context)) {
            PLog.d("<INIT_DBG> FCM is unused.");
            // Returns without scheduling any retry.
            return;
        }

        // 内部トークンを取得
        String cachedToken = PrefsStore.getRegistrationId(context);

        // ユーザーIDが取得出来ない場合、トークンが取得できなかった場合は処理しない
        if (AppboxCore.getUserId(context) == null || TextUtils.isEmpty(cachedToken)) {
            PLog.d("<INIT_DBG> user ID is null or prefs localtoken is empty.");
            // A missing user ID or an empty token also returns without a retry alarm.
            return;
        }

        PLog.d("<INIT_DBG> FCM Token update to user ID Start.");

        // FCMトークンと紐づけ
        if (sendUserStatus(context)) {

            // ユーザーIDを通知する
            AppboxCallbackDispatcher.notifyTokenRegistered(context, AppboxCore.getUserId(context));

            // 端末情報の送信を行う
            AppboxManager.sendDeviceInfo(context);

            PLog.d("<INIT_DBG> FCM Token update to user ID Finished. (appbox is available)");

        } else {
            // appboxが利用可能な場合のみリトライする
            if (AppboxManager.isActive(context)) {
                // A retry is scheduled only when the send failed while appbox is active: 300000 ms
                // is five minutes after elapsedRealtime, and the alarm fires the
                // REGISTER_GCM_TOKEN action.
                PLog.d("<INIT_DBG> FCM Token update to user ID Failed.");
                // 5分後にリトライアラームをセット
                AlarmScheduler.setNextAlarm(context, SystemClock.elapsedRealtime() + 300000L, "jp.quavalor.appbox.marketing.sdk.action.REGISTER_GCM_TOKEN");
            }
        }
    }

    /**
     * ユーザープロパティステータス送信.
     * @param context コンテキスト
     */
    public static void onSendUserStatus(final Context context) {
        PLog.d("<SEND_USERSTATUS_DBG> PUserManager.onSendUserStatus()");

        // ステータス送信処理
        if (!sendUserStatus(context)) {
            // A failure here is only logged; no retry is scheduled.
            PLog.d("<SEND_USERSTATUS_DBG> sendUserStatus Failed.");
        }
    }

    /**
     * ステータス送信処理.
     *
     * @param context コンテキスト
     * @return 送信結果 true:成功 false:失敗
     */
    public static boolean sendUserStatus(Context context) {

        // 最新ステータス取得
        boolean pushEnabled = PrefsStore.isPushEnabled(context);
        boolean locationEnabled = DeviceStatus.isLocationEnabled(context);

        // The payload order is token (when present), push_enabled, then location_enabled. A null
        // token is left out, but an empty token is still sent.
        List<KeyValuePair> values = new ArrayList<>();
        // FCMトークン
        String token = PrefsStore.getRegistrationId(context);
        if (token != null) {
            values.add(new KeyValuePair("token", token));
        }
        // プッシュ許可フラグ
        values.add(new KeyValuePair("push_enabled", pushEnabled));
        // 位置情報許可フラグ
        values.add(new KeyValuePair("location_enabled", locationEnabled));

        try {
            // リクエスト
            UserUpdateRequest userUpdateRequest = new UserUpdateRequest(context, values);
            // The returned JSON is ignored, so success means only that no IOException or
            // JSONException was thrown.
            userUpdateRequest.syncExecute();

            if (token != null) {
                // The registered ID is recorded only after a successful request, and only when a
                // token was part of the payload.
                PrefsStore.setServerRegisteredId(context, token);
            }
            return true;

        } catch (IOException e) {
            PLog.e(e);
        } catch (JSONException e) {
            PLog.e(e);
        }
        // Both exception types are logged and reported as failure, so callers cannot tell a
        // network error from a JSON error.
        return false;
    }

    /**
     * ユーザープロパティステータスチェック
     * @param context コンテキスト
     * @return true:変更有り false:変更無し
     */
    private static boolean isUserStatusChanged(final Context context) {

        // 前回のステータスを取得
        String lastSentStatus = PrefsStore.getStringOrNull(context, "appbox_old_send_value");// 送信時Key

        boolean pushChanged = false;
        boolean locationChanged = false;

        // 最新のステータスを取得
        boolean pushEnabled = PrefsStore.isPushEnabled(context);
        boolean locationEnabled = DeviceStatus.isLocationEnabled(context);

        try {
            // Compares against the last sent snapshot, or against the device baseline when none is
            // stored.
            JSONObject json = getStatusJson(context, lastSentStatus);
            // プッシュの許可状態が前回のステータスと異なる場合
            pushChanged = isStatusChanged(json, "push_enabled", pushEnabled);
            // 位置情報活用が有効の場合
            if (AppUtils.isLocationFeatureEnabled(context)) {
                // 位置情報の許可状態が前回のステータスと異なる場合
                locationChanged = isStatusChanged(json, "location_enabled", locationEnabled);
                // The location change is checked only when the location feature is enabled;
                // otherwise locationChanged stays false. When it is checked and has changed,
                // LocationStatusHandler is notified at once with the LimitConfig mode, before
                // anything is sent.
                if (locationChanged) {
                    // 位置情報の許可状態の変更を通知
                    LocationStatusHandler.onLocationStatusChanged(context, LimitConfig.getLocationMode(context));
                }
            }

        } catch (JSONException e) {
            PLog.e(e);
            // An unparseable snapshot counts as a change, so the status is resent; the later
            // trackStatusChange then fails to parse the same value, logs it and sends no event.
            return true;
        }

        if (pushChanged || locationChanged) {
            return true; // プッシュ・位置情報どちらかの許可状態が変更の場合
        }
        return false; // 許可状態が両方同じの場合
    }
}
