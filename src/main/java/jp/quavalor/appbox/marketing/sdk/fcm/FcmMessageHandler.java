/*
 * Filters an incoming FCM data payload and passes it to the push handler only when the payload is
 * addressed to appbox. The checks run in a fixed order. A privacy-control denial returns silently
 * after the receipt log. Disabled push, or a null or empty payload, returns with a warning. A
 * payload whose "push_provider" entry equals "appbox" is copied key by key into a fresh Intent's
 * string extras and handed to PushMessageHandler.handleMessage. Any other payload is logged and
 * dropped.
 */
package jp.quavalor.appbox.marketing.sdk.fcm;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

import jp.quavalor.appbox.core.sdk.AppboxCore;
import jp.quavalor.appbox.marketing.sdk.common.FeatureFlags;
import jp.quavalor.appbox.marketing.sdk.common.PLog;
import jp.quavalor.appbox.marketing.sdk.manager.PushMessageHandler;

public final class FcmMessageHandler
{
    public static void handleFcmMessage(final Context context, final Map<String, String> fcmPayload)
    {
        String message;
        PLog.i("<FCMHandler> fcmMessageHandler(): Received!!");
        if (AppboxCore.checkPrivacyControlDenied(context))
            return;
        if (!FeatureFlags.usesPush(context))
        {
            message = "<FCMHandler> fcmMessageHandler(): appbox PUSH Notification is unused. Check "
                + "the AndroidManifest.xml (APPBOX_USES_PUSH = false)";
            PLog.w(message);
            return;
        }

        if ((fcmPayload == null) || fcmPayload.isEmpty())
        {
            message = "<AppboxMessagingService> fcmMessageHandler(): FCM payload size 0.";
            PLog.w(message);
            return;
        }

        String provider = fcmPayload.get("push_provider");
        // The comparison is case sensitive. A missing key or a value such as "Appbox" falls
        // through to the final warning.
        if ((provider != null) && provider.equals("appbox"))
        {
            // Copy the payload into intent extras for the push handler
            Intent messageIntent = new Intent();
            for (Map.Entry<String, String> entry : fcmPayload.entrySet())
            {
                messageIntent.putExtra(entry.getKey(), entry.getValue());
            }
            PushMessageHandler.handleMessage(context, messageIntent);
            return;
        }

        message = "<AppboxMessagingService> fcmMessageHandler(): FCM payload not appbox.";
        PLog.w(message);
    }
}
