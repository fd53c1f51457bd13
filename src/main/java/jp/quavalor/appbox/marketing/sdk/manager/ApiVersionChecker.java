package jp.quavalor.appbox.marketing.sdk.manager;

import android.app.NotificationManager;
import android.content.Context;

import jp.quavalor.appbox.marketing.sdk.common.PrefsStore;

/**
 * Checks on the state of this install with the server, and the notifications it posted.
 */
public final class ApiVersionChecker {
    /** The server knows the SDK's current API version. */
    public static boolean isSupported(Context context) {
        return !AppboxManager.needsApiVersionUpdate(context);
    }

    /** The server holds this install's current push token. */
    public static boolean isRegistered(Context context) {
        return PrefsStore.isRegisteredWithServer(context);
    }

    /** A message's notification is posted under the message id. */
    public static void clearNotification(Context context, long notificationId) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel((int) notificationId);
    }

    public static void clearNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    private ApiVersionChecker() {
    }
}
