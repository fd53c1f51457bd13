/*
 * Persists two SDK values in the shared preference store. setApiVersion always writes 1, and
 * getApiVersion returns 0 until it has been called. The wake-up time is stored as the caller's
 * string and reads back as null when unset.
 */
package jp.quavalor.appbox.core.sdk.common;

import android.content.Context;

public final class AppboxCorePrefs {

    public static void setApiVersion(Context context) {
        AppboxPrefsStore.putInt(context, "appbox_updated_api_version", 1);
    }

    public static int getApiVersion(Context context) {
        return AppboxPrefsStore.getInt(context, "appbox_updated_api_version");
    }

    public static void setLastWakeUpTime(Context context, String wakeUpTimeString) {
        AppboxPrefsStore.putString(context, "appbox_latest_wakeup_time", wakeUpTimeString);
    }

    public static String getLastWakeUpTime(Context context) {
        return AppboxPrefsStore.getString(context, "appbox_latest_wakeup_time");
    }
}
