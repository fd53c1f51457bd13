/*
 * Turns an incoming push into a posted notification. Pushes without an id are dropped. Otherwise
 * the push is reported to the app's callbacks and to tracking, and the intent of the screen to
 * open is built. The app may then stop the flow or supply its own notification. Last, the
 * notification is posted under the message id and an in-package broadcast asks a shown list to
 * reload. If notifyNotificationAppeared returns no notification, buildNotification makes one on
 * the shared channel.
 */
package jp.quavalor.appbox.marketing.sdk.manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import jp.quavalor.appbox.core.sdk.tracking.AppboxTrackEventMarketing;
import jp.quavalor.appbox.marketing.sdk.R;
import jp.quavalor.appbox.marketing.sdk.baseui.AppboxNotificationDispatcherActivity;
import jp.quavalor.appbox.marketing.sdk.common.AppUtils;
import jp.quavalor.appbox.marketing.sdk.common.AppboxCallbackDispatcher;
import jp.quavalor.appbox.marketing.sdk.common.PLog;

/**
 * Turns an Appbox push into a notification. The payload's extras: id (the message id, also the
 * notification id), title, message, and optionally pattern_id, category and icon (an image URL).
 * Tapping the notification opens AppboxNotificationDispatcherActivity with the message activity's
 * intent ("activity": the message id as the String extra "id") and the push ("payload").
 */
public final class PushMessageHandler {
    /**
     * One id serves the builder and the channel created before posting, so both refer to the same
     * channel.
     */
    private static final String CHANNEL_ID = "appbox";

    public static void handleMessage(Context context, Intent payload) {
        String messageId = payload.getStringExtra("id");
        String patternId = payload.getStringExtra("pattern_id");
        String title = payload.getStringExtra("title");
        String message = payload.getStringExtra("message");
        PLog.d("<PUSH> handleMessage(): id=" + messageId);
        // Without an id there is nothing to key the notification or its PendingIntent on, so the
        // push is ignored before any callback or tracking runs.
        if (messageId == null) {
            return;
        }

        AppboxCallbackDispatcher.notifyReceivedPushMessage(context, payload);
        AppboxTrackEventMarketing.pushReceive(context, messageId, patternId);

        Class<?> messageActivity = AppboxCallbackDispatcher.getMessageActivity(context);
        // With no message activity registered by the app, the package's launch intent is used
        // instead.
        Intent activityIntent = messageActivity != null ? new Intent(context, messageActivity)
                : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        activityIntent.putExtra("id", messageId);
        activityIntent.putExtra("pattern_id", patternId);
        // A false return from the app's callback means no notification is shown, though the push
        // was already reported and tracked above.
        if (!AppboxCallbackDispatcher.notifyNotificationStarted(context, title, message, payload.getStringExtra("category"), activityIntent)) {
            return;
        }

        // The message id must parse as a decimal long. The cast keeps only its low 32 bits, so id
        // 4294967297 becomes notification id 1.
        int notificationId = (int) Long.parseLong(messageId);
        Intent tapIntent = new Intent(context, AppboxNotificationDispatcherActivity.class)
                .putExtra("activity", activityIntent)
                .putExtra("payload", payload);
        // The notification id as request code gives one PendingIntent per message, and
        // FLAG_UPDATE_CURRENT swaps in the new extras when the same id arrives again.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, tapIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = AppboxCallbackDispatcher.notifyNotificationAppeared(context, title, message, payload.getStringExtra("icon"), pendingIntent);
        if (notification == null) {
            notification = buildNotification(context, title, message, pendingIntent);
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only on newer platform levels. Creating it on every push does not
        // duplicate it, since an existing channel with that id is updated.
        if (AppUtils.isNotificationChannelSupported()) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.appbox_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // A later push with the same id replaces the earlier notification.
        manager.notify(notificationId, notification);

        // a message list on screen reloads
        context.sendBroadcast(new Intent("jp.quavalor.appbox.marketing.sdk.intent.UPDATE_LIST").setPackage(context.getPackageName()));
    }

    /** Sound and vibration as the user set them. */
    private static Notification buildNotification(Context context, String title, String message, PendingIntent pendingIntent) {
        // Sound on and vibration off gives DEFAULT_SOUND alone. Both off gives 0, and the
        // notification is then marked silent.
        int defaults = (LimitConfig.isSoundEnabled(context) ? Notification.DEFAULT_SOUND : 0)
                | (LimitConfig.isVibrationEnabled(context) ? Notification.DEFAULT_VIBRATE : 0);
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setDefaults(defaults)
                .setSilent(defaults == 0)
                .build();
    }

    private PushMessageHandler() {
    }
}
