/*
 * Funnels SDK events to the app's callback object: each notify method logs the event, gets the
 * callback through getCallback and forwards its arguments, returning the callback's result where
 * there is one. getCallback builds the callback once, from the class named by the
 * APPBOX_CALLBACK_CLASS flag, and falls back to the do-nothing AppboxBaseCallback. Some methods
 * first filter or prepare input, such as the API version check and icon loading for notifications
 * and the entry-id parsing for info taps.
 */
package jp.quavalor.appbox.marketing.sdk.common;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;

import java.util.List;

import jp.quavalor.appbox.marketing.sdk.callback.AppboxBaseCallback;
import jp.quavalor.appbox.marketing.sdk.data.AppboxInappMessage;
import jp.quavalor.appbox.marketing.sdk.device.IBeaconDevice;
import jp.quavalor.appbox.marketing.sdk.device.NearbyDevice;
import jp.quavalor.appbox.marketing.sdk.manager.ApiVersionChecker;

public final class AppboxCallbackDispatcher {

    /**
     * Set on first use and never cleared in this class, so the class name is read once per
     * process.
     */
    private static AppboxBaseCallback callback;

    public static Notification notifyNotificationAppeared(Context context, String title, String message, String iconUrl, PendingIntent pendingIntent) {
        PLog.d("<AppboxCallBack> onNotificaitonAppeared(): msg=" + message + " iconUrl=" + iconUrl);

        // An unsupported API version returns null before the app's hook is asked for a
        // Notification.
        if (!ApiVersionChecker.isSupported(context)) {
            return null;
        }

        // アイコンは指定時のみ読み込む
        Bitmap bitmap = null;
        // The icon is fetched only when canLoadImage approves the URL; otherwise the hook receives
        // a null Bitmap.
        if (AppUtils.canLoadImage(context, iconUrl)) {
            bitmap = AppUtils.loadImage(context, iconUrl);
        }

        return getCallback(context).onNotificaitonAppeared(context, title, message, bitmap, pendingIntent);
    }

    private static AppboxBaseCallback getCallback(Context context) {
        if (callback == null) {
            String className = FeatureFlags.getString(context, "APPBOX_CALLBACK_CLASS");
            className = AppUtils.resolveClassName(context, className);
            if (className != null) {
                try {
                    // Class.newInstance needs an accessible no-argument constructor; any failure,
                    // including a missing class, is caught, and PLog.e discards it, so a bad name
                    // shows only as default behaviour.
                    Object instance = Class.forName(className).newInstance();
                    if (instance instanceof AppboxBaseCallback)
                        callback = (AppboxBaseCallback)instance;
                    else
                        PLog.e("Specified callback class does not extend AppboxBaseCallback");
                } catch (Exception e) {
                    PLog.e(e);
                }
            }
            // Covers an unset name, a failed load and a class of the wrong type alike.
            if (callback == null) {
                callback = new AppboxBaseCallback();
            }
        }

        return callback;
    }

    public static void notifyReceivedPushMessage(Context context, Intent intent) {
        PLog.d("<AppboxCallBack> onReceivedPushMessage()");
        getCallback(context).onReceivedPushMessage(context, intent);
    }

    /**
     * 位置情報の更新をアプリ側に通知します。
     * @param context コンテキスト
     */
    public static void notifyUpdateLocation(Context context, Location pos) {
        PLog.d("<AppboxCallBack> onUpdateLocation()");
        getCallback(context).onUpdateLocation(context, pos);
    }

    /**
     * ユーザーがトークン登録を完了するときの処理です。
     * @param context コンテキスト
     * @param userId ユーザーID
     */
    public static void notifyTokenRegistered(Context context, String userId) {
        PLog.d("<AppboxCallBack> onTokenRegistered(): userId=" + userId);
        getCallback(context).onTokenRegistered(context, userId);
    }


    public static void notifyIBeaconDeviceIn(Context context, NearbyDevice device) {
        PLog.d("<AppboxCallBack> onFindWhiteListDeviceIn()");
        // Devices other than IBeaconDevice are dropped without reaching the app.
        if (device instanceof IBeaconDevice) {
            IBeaconDevice beacon = (IBeaconDevice) device;
            getCallback(context).onFindIBeaconDeviceIn(context, beacon.region, beacon.major, beacon.minor, beacon.distance);
        }
    }

    public static boolean notifyInfoTapAction(Context context, Intent intent, Intent appIntent) {
        PLog.d("<AppboxCallBack> onInfoTapAction()");
        String entryId = intent.getStringExtra("id");

        // Without an "id" string extra the app hook is skipped and false is returned.
        if (entryId == null) {
            return false;
        }

        // The id must be decimal: "123" becomes 123L, while a non-numeric value makes Long.valueOf
        // throw NumberFormatException to the caller.
        return getCallback(context).onInfoTapAction(context, Long.valueOf(entryId), appIntent);
    }

    public static boolean notifyNotificationStarted(Context context, String title, String message, String categoryId, Intent intent) {
        PLog.d("<AppboxCallBack> onNotificationStarted(): msg=" + message + " iconUrl=" + categoryId);
        return getCallback(context).onNotificationStarted(context, title, message, categoryId, intent);
    }

    public static boolean notifyInappMessageAppeared(Context context, String actionPath, String text, AppboxInappMessage msg) {
        PLog.d("<AppboxCallBack> onInappMessageAppeared()");
        return getCallback(context).onInappMessageAppeared(context, actionPath, text, msg);
    }

    /**
     * ユーザーアクション送信時の通知例外時の通知を行います。
     * @param context コンテキスト
     * @param codes ユーザーアクション一覧
     */
    public static boolean notifyEventActionError(Context context, String userId, List<String> codes, int errorCode) {
        PLog.d("<AppboxCallBack> onEventActionError(): retryCount =" + errorCode);
        return getCallback(context).onEventActionError(context, userId, codes, errorCode);
    }


    /**
     * インフォメーションのオンオフ設定時の通知
     * @param context コンテキスト
     */
    public static void notifyInformationOptInEnded(Context context) {
        PLog.d("<AppboxCallBack> onPushOptInEnded()");
        getCallback(context).onInformationOptInEnded(context);
    }

    public static void notifyLocationOptInEnded(Context context) {
        PLog.d("<AppboxCallBack> onLocationOptInEnded()");
        getCallback(context).onLocationOptInEnded(context);
    }
    /**
     * プッシュ通知のオンオフ設定時の通知
     * @param context コンテキスト
     */
    public static void notifyPushOptInEnded(Context context) {
        PLog.d("<AppboxCallBack> onPushOptInEnded()");
        getCallback(context).onPushOptInEnded(context);
    }

    public static Class<?> getMessageActivity(Context context) {
        PLog.d("<AppboxCallBack> updateMessageActivity()");
        // With the default callback this is the class named by the "appbox_class_messageview"
        // resource, or null.
        return getCallback(context).updateMessageActivity(context);
    }
}
