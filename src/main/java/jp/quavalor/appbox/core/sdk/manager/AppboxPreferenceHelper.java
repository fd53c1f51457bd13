/*
 * Reads the stored user id by delegating to AppboxPrefsStore.getUserId with the given context.
 */
package jp.quavalor.appbox.core.sdk.manager;

import android.content.Context;

import jp.quavalor.appbox.core.sdk.common.AppboxPrefsStore;

public final class AppboxPreferenceHelper {
    public static String getUserId(Context context) {
        return AppboxPrefsStore.getUserId(context);
    }
}
