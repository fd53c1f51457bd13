package jp.quavalor.appbox.core.sdk.manager;

import android.content.Context;

import jp.quavalor.appbox.core.sdk.common.AppboxPrefsStore;

public final class AppboxPreferenceHelper {
    /**
     * Despite its name, this returns only the stored user id.
     */
    public static String getPreferenceValue(Context context) {
        return AppboxPrefsStore.getUserId(context);
    }
}
