/*
 * Default implementation of the app-facing hooks that AppboxCallbackDispatcher looks up and calls;
 * an app subclasses it and overrides only the events it needs. Void hooks do nothing, boolean
 * hooks return fixed defaults, the notification hook returns null and the message activity comes
 * from a string resource.
 */
package jp.quavalor.appbox.marketing.sdk.callback;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;

import java.util.List;

import jp.quavalor.appbox.marketing.sdk.common.AppUtils;
import jp.quavalor.appbox.marketing.sdk.data.AppboxInappMessage;

/**
 * The dispatcher creates the configured subclass with Class.newInstance(), so a subclass needs an
 * accessible no-argument constructor.
 */
public class AppboxBaseCallback {


    /**
     * 位置情報の更新をアプリ側に通知します。
     * @param context コンテキスト
     * @param pos 位置情報
     */
    public void onUpdateLocation(Context context, Location pos) {
    }


    /**
     * ユーザーがトークン登録を完了するときの処理です。
     * @param context コンテキスト
     * @param userId  ユーザーID
     */
    public void onTokenRegistered(Context context, String userId) {
    }


    /**
     * プッシュ通知のオンオフ設定時の通知
     */
    public void onPushOptInEnded(Context context) {
    }

    public void onLocationOptInEnded(Context context) {
    }
    /**
     * インフォメーションの設定完了の通知
     */
    public void onInformationOptInEnded(Context context) {
    }


    /**
     * プッシュ通知受信を通知します。
     */
    public void onReceivedPushMessage(Context context, Intent intent) {

    }

    /**
     * お知らせのタップ時に呼び出されます。
     *
     * @param entryId プッシュエントリーID
     */
    public boolean onInfoTapAction(Context context, long entryId, Intent intent) {
        // Default result, passed back unchanged by AppboxCallbackDispatcher.notifyInfoTapAction.
        return true;
    }

    /**
     * @param title プッシュタイトル
     * @param message プッシュメッセージ
     */
    public boolean onNotificationStarted(Context context, String title, String message, String categoryId, Intent intent) {
        return true;
    }

    /**
     * @param actionPath アクションで指定したパス
     * @param text アクションで指定したテキスト
     * @param inappMessage アプリ内メッセージ
     */
    public boolean onInappMessageAppeared(Context context, String actionPath, String text, AppboxInappMessage inappMessage) {
        return true;
    }

    /**
     * ユーザーアクション送信時の通知例外時の通知を行います。
     * @param context コンテキスト
     * @param codes  ユーザーアクション一覧
     */
    public boolean onEventActionError(Context context, String userId, List<String> codes, int errorCode) {
        // Unlike the other boolean hooks, this default is false.
        return false;
    }

    public Notification onNotificaitonAppeared(Context context, String title, String message, Bitmap bitmap, PendingIntent pendingIntent) {
        // Null is also what the dispatcher returns on its own when the API version is unsupported.
        return null;
    }

    public Class<?> updateMessageActivity(Context context) {
        try {
            // The class name is read from the string resource "appbox_class_messageview"; a name
            // that does not resolve to a class yields null instead of an exception.
            return Class.forName(AppUtils.getStringResource(context, "appbox_class_messageview"));
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public void onFindIBeaconDeviceIn(Context context, String region, int major, int minor, int distance) {
    }
}
