/*
 * Reads and writes the SDK's settings in the SharedPreferences that AppboxCoreUtil supplies,
 * cached in a static field on the first call so the context of later calls does not change which
 * store is used. All writes share one cached Editor and commit synchronously right after each
 * change. Reads catch any exception, such as a value stored under another type, and fall back to a
 * default. Named getters and setters wrap fixed keys, and the registration checks combine the core
 * user id with the local and server registration ids.
 */
package jp.quavalor.appbox.marketing.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import jp.quavalor.appbox.core.sdk.AppboxCore;
import jp.quavalor.appbox.core.sdk.AppboxCoreUtil;

/**
 * Marketing SDK Preferences Utility
 * Preferences is depend on AppboxCoreSDK
 */
public final class PrefsStore {

    /**
     * One Editor for the process; since each put method commits immediately, no change waits on a
     * later write.
     */
    private static SharedPreferences.Editor editor;

    private static SharedPreferences preferences;

    /**
     * Created from getPreferences on first use only.
     */
    static SharedPreferences.Editor getEditor(final Context context) {
        if (editor == null) {
            editor = getPreferences(context).edit();
        }
        return editor;
    }

    /**
     * On a read exception this returns null, not defaultValue, unlike getBoolean, which returns
     * its default.
     */
    public static String getString(Context context, String name, String defaultValue){
        String result = null;
        SharedPreferences preference = getPreferences(context);
        try {
            result = preference.getString(name, defaultValue);
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    public static void setGetInfoAlarmTime(Context context, long time) {
        PrefsStore.putLong(context, "appbox_getinfo_alarm_time", time);
    }

    public static void putInt(Context context, String name, int value){
        SharedPreferences.Editor editor = getEditor(context);
        editor.putInt(name, value);
        editor.commit();
    }

    public static void putLong(Context context, String name, long value){
        SharedPreferences.Editor editor = getEditor(context);
        editor.putLong(name, value);
        editor.commit();
    }

    public static void setActive(final Context context, final boolean active) {
        putBoolean(context, "appbox_active", active);
    }

    public static boolean contains(Context context, String name){
        SharedPreferences preference = getPreferences(context);
        return preference.contains(name);
    }

    public static boolean getBoolean(Context context, String name, boolean defaultValue){
        boolean result = defaultValue;
        SharedPreferences preference = getPreferences(context);
        try {
            result = preference.getBoolean(name, defaultValue);
        } catch (Exception e) {
            result = defaultValue;
        }
        return result;
    }

    /**
     * The context matters only on the first call; afterwards the cached instance is returned.
     */
    static SharedPreferences getPreferences(final Context context) {
        if (preferences == null) {
            preferences = AppboxCoreUtil.getPreference(context);
        }
        return preferences;
    }

    public static void setLocationAlarmTime(Context context, long time) {
        PrefsStore.putLong(context, "appbox_location_alarm_time", time);
    }

    public static void putString(Context context, String name, String val){
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(name, val);
        editor.commit();
    }

    public static void putBoolean(Context context, String name, boolean value){
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(name, value);
        editor.commit();
    }

    static void setLocationEnabled(final Context context, final boolean locationEnabled) {
        putBoolean(context, "appbox_location_enabled", locationEnabled);
    }



    /**
     * Like getBoolean with a default of false: a missing or wrongly typed key reads as false.
     */
    public static boolean getFlag(Context context, String name){
        boolean val = false;
        SharedPreferences preference = getPreferences(context);
        try {
            val = preference.getBoolean(name, false);
        } catch (Exception e) {
            val = false;
        }
        return val;
    }

    public static int getInt(Context context, String name){
        int val = 0;
        SharedPreferences preference = getPreferences(context);
        try {
            val = preference.getInt(name, 0);
        } catch (Exception e) {
            val = 0;
        }
        return val;
    }

    public static void setLocationRequestTime(Context context, long time) {
        PrefsStore.putLong(context, "appbox_location_request_time", time);
    }

    public static void setMessagesReceived(Context context, boolean received) {
        PrefsStore.putBoolean(context, "appbox_messages_received", received);
    }

    /**
     * Defaults to true, so the SDK counts as active until false is stored under appbox_active.
     */
    public static boolean isActive(final Context context) {
        return getBoolean(context, "appbox_active", true);
    }

    public static long getLong(Context context, String name){
        long val = 0;
        SharedPreferences preference = getPreferences(context);
        try {
            val = preference.getLong(name, 0);
        } catch (Exception e) {
            val = 0;
        }
        return val;
    }

    public static String getRegistrationId(Context context){
        return getStringOrNull(context, "appbox_registration_id");
    }

    static void setEnabled(Context context, boolean enabled) {
        PrefsStore.putBoolean(context, "appbox_enabled", enabled);
    }

    public static long getLocationAlarmTime(Context context){
        return PrefsStore.getLong(context, "appbox_location_alarm_time");
    }

    public static String getStringOrNull(Context context, String name){
        String val = null;
        SharedPreferences preference = getPreferences(context);
        try {
            val = preference.getString(name, null);
        } catch (Exception e) {
            val = null;
        }
        return val;
    }

    /**
     * The stored value is a string of minutes, with the resource value as default when absent;
     * "10" gives 10*60*1000 = 600000 ms. A value that does not parse, including null from
     * getString after a read error, makes Integer.parseInt throw and gives 300000 ms, five
     * minutes.
     */
    public static int getLocationIntervalMillis(final Context context) {
        int interval;
        String defaultInterval = AppUtils.getResourceString(context, "appbox_location_interval_default");
        try {
            interval = Integer.parseInt(getString(context, "appbox_location_interval", defaultInterval));
        } catch (NumberFormatException e) {
            return 60*5*1000;
        }
        return interval*60*1000;
    }

    public static void setRegistrationId(Context context, String registrationId) {
        PrefsStore.putString(context, "appbox_registration_id", registrationId);
    }

    public static long getLocationRequestTime(final Context context) {
        return PrefsStore.getLong(context, "appbox_location_request_time");
    }

    public static void setServerRegisteredId(Context context, String serverRegisteredId) {
        PrefsStore.putString(context, "appbox_server_registered_id", serverRegisteredId);
    }

    /**
     * Null while AppboxCore reports privacy control denied, so both registration checks below see
     * no server id then.
     */
    public static String getServerRegisteredId(final Context context) {
        if (AppboxCore.checkPrivacyControlDenied(context)) {
            return null;
        } else {
            return getStringOrNull(context, "appbox_server_registered_id");
        }
    }

    public static String getUserId(Context context) {
        return PrefsStore.getStringOrNull(context, "appbox_user_id");
    }

    public static boolean usesAnalytics(final Context context) {
        return FeatureFlags.getBooleanFlag(context, "APPBOX_USES_ANALYTICS");
    }

    public static boolean isLocationEnabled(final Context context) {
        return getFlag(context, "appbox_location_enabled");
    }

    public static boolean isMessagesReceived(Context context) {
        return PrefsStore.getFlag(context, "appbox_messages_received");
    }

    public static boolean isPushEnabled(Context context) {
        return PrefsStore.getFlag(context, "appbox_enabled");
    }

    /**
     * False without a core user id; otherwise true only when a server id exists and equals the
     * local registration id, so two missing ids count as not registered.
     */
    public static boolean isRegisteredWithServer(Context context) {
        String userId = AppboxCore.getUserId(context);
        if (userId == null) {
            return false;
        }
        String serverRegisteredId = getServerRegisteredId(context);
        return serverRegisteredId != null && serverRegisteredId.equals(getRegistrationId(context));
    }

    /**
     * Unlike isRegisteredWithServer, TextUtils.equals treats two nulls as equal: with a user id
     * present and neither registration id stored, this returns true.
     */
    public static boolean isRegistrationCurrent(final Context context) {
        return AppboxCore.getUserId(context) != null &&
                TextUtils.equals(getRegistrationId(context),
                        getServerRegisteredId(context));
    }

}
