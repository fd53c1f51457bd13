/*
 * Builds the content URI of the message table by joining the package name, a dot and
 * AppboxMessageProvider's provider and table constants; getMessageUri returns the same value.
 */
package jp.quavalor.appbox.marketing.sdk.common;

import android.content.Context;
import android.net.Uri;

import jp.quavalor.appbox.marketing.sdk.AppboxMessageProvider;

/**
 * The URI of the message provider's table: content://&lt;package&gt;.appboxmessage/messages.
 */
public final class MessageUriProvider {
    public static Uri getUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + "." + AppboxMessageProvider.PROVIDER_NAME
                + "/" + AppboxMessageProvider.MESSAGES_TABLE_NAME);
    }

    public static Uri getMessageUri(Context context) {
        return getUri(context);
    }

    private MessageUriProvider() {
    }
}
