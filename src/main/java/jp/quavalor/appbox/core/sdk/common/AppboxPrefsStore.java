/*
 * Front end to the private preference file "jp.quavalor.appbox_prefs". Reads fall back to 0, null
 * or false when a key is missing or holds another type. Writes go through one lazily created
 * static editor and commit synchronously. The user id getters, the application token check and the
 * privacy checks combine the manifest flag APPBOX_USES_PRIVACY_CONTROL with the stored privacy
 * status, and a status lookup can itself write to the file.
 */
package jp.quavalor.appbox.core.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;

import jp.quavalor.appbox.core.sdk.AppboxPrivacyControlStatus;

/**
 * カスタム設定ファイルを利用した操作の窓口
 */
public final class AppboxPrefsStore {

    /**
     * Bound to the preference file of the context from the first write and shared by all later
     * writes; commit blocks the calling thread until the write finishes.
     */
    public static SharedPreferences.Editor editor;

    // SharedPreference操作系

    public static int getInt(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("jp.quavalor.appbox_prefs", Context.MODE_PRIVATE);
        int value = 0;
        try {
            // A stored value of another type throws ClassCastException, which is caught here and
            // yields 0.
            value = prefs.getInt(key, 0);
        } catch (Exception ignore) {
            // 取得に失敗した場合は既定値を返す
        }
        return value;
    }

    public static String getString(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("jp.quavalor.appbox_prefs", Context.MODE_PRIVATE);
        String value = null;
        try {
            value = prefs.getString(key, null);
        } catch (Exception ignore) {
            // 取得に失敗した場合は既定値を返す
        }
        return value;
    }

    public static void putInt(Context context, String key, int value) {
        if (editor == null) {
            SharedPreferences preferences = context.getSharedPreferences("jp.quavalor.appbox_prefs", Context.MODE_PRIVATE);
            editor = preferences.edit();
        }
        editor.putInt(key, value);
        editor.commit();
    }

    public static void putString(Context context, String key, String value) {
        if (editor == null) {
            SharedPreferences preferences = context.getSharedPreferences("jp.quavalor.appbox_prefs", Context.MODE_PRIVATE);
            editor = preferences.edit();
        }
        editor.putString(key, value);
        editor.commit();
    }

    public static void setUserTempId(Context context, String userTempId) {
        // userTempId must not be null; an empty string is ignored, so any previously stored temp
        // id stays in place.
        if (!userTempId.isEmpty()) {
            AppboxPrefsStore.putString(context, "appbox_user_temp_id", userTempId);
        }
    }

    public static String getUserId(Context context) {
        // While privacy is restricted this returns null even when an id is stored, so callers see
        // "no user".
        if (isPrivacyRestricted(context)) {
            return null;
        }
        return getString(context, "appbox_user_id");
    }

    public static String getUserTempId(Context context) {
        if (isPrivacyRestricted(context)) {
            return null;
        }
        return getString(context, "appbox_user_temp_id");
    }

    public static boolean isEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("jp.quavalor.appbox_prefs", Context.MODE_PRIVATE);
        boolean isEnabled = false;
        try {
            isEnabled = prefs.getBoolean("appbox_enabled", false);
        } catch (Exception ignore) {
            // 取得に失敗した場合は既定値を返す
        }
        return isEnabled;
    }

    public static AppboxPrivacyControlStatus getPrivacyControlStatus(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("jp.quavalor.appbox_prefs", Context.MODE_PRIVATE);
        // A stored value is returned only when it matches a status's getInt value; a missing key
        // or an unmatched value falls through to the derivation below.
        if (prefs.contains("appbox_privacy_control")) {
            for (AppboxPrivacyControlStatus status : AppboxPrivacyControlStatus.values()) {
                if (status.getInt() == AppboxPrefsStore.getInt(context, "appbox_privacy_control")) {
                    return status;
                }
            }
        }
        // Derivation example: with no stored status and no "appbox_user_id", NotDetermined is
        // chosen and its ordinal is written back, so this read also persists a status.
        AppboxPrivacyControlStatus privacyControlStatus = AppboxPrivacyControlStatus.Accepted;
        String userId = AppboxPrefsStore.getString(context, "appbox_user_id");
        if (userId == null) {
            privacyControlStatus = AppboxPrivacyControlStatus.NotDetermined;
        }
        AppboxPrefsStore.putInt(context, "appbox_privacy_control", privacyControlStatus.ordinal());
        return privacyControlStatus;
    }

    /**
     * Denied only when the app uses privacy control and the stored status is Denied.
     */
    public static boolean isPrivacyControlDenied(Context context) {
        // When the manifest flag is absent or false, this is false whatever status is stored.
        return AppMetaData.getMetaData(context).getBoolean("APPBOX_USES_PRIVACY_CONTROL", false)
                && getPrivacyControlStatus(context) == AppboxPrivacyControlStatus.Denied;
    }

    /**
     * The application token is withheld, like the user ids, while privacy is restricted.
     */
    public static boolean isApplicationTokenDisabled(Context context) {
        return isPrivacyRestricted(context);
    }

    public static Boolean isPrivacyRestricted(Context context) {
        // Restricted means the flag is on and the status is anything other than Accepted,
        // including NotDetermined; the boxed result is never null.
        return AppMetaData.getMetaData(context).getBoolean("APPBOX_USES_PRIVACY_CONTROL", false)
                && getPrivacyControlStatus(context) != AppboxPrivacyControlStatus.Accepted;
    }
}
