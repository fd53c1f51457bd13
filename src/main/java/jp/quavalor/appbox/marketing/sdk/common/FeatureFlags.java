/*
 * Answers feature questions from the app's manifest meta-data, which AppboxMetaData returns. Each
 * boolean answer goes through getBooleanFlag, so push, location, Wi-Fi, Bluetooth and background
 * location are read by the same rule. Each feature has one method that names its key, and its
 * other names only forward to that method. isMarketingEnabled is the one boolean that does not
 * read meta-data at all.
 */
package jp.quavalor.appbox.marketing.sdk.common;

import android.content.Context;

import jp.quavalor.appbox.core.sdk.common.AppMetaData;

/**
 * The features the app turns on with manifest meta-data (APPBOX_USES_PUSH and the like); a flag
 * the manifest leaves out is off. Several names stand for the same flag.
 */
public final class FeatureFlags {
    public static boolean getBooleanFlag(Context context, String name) {
        // False is the default given, so an absent key is off. Changing this default would change
        // every feature method here at once.
        return AppMetaData.getMetaData(context).getBoolean(name, false);
    }

    public static boolean isEnabled(Context context, String name) {
        return getBooleanFlag(context, name);
    }

    public static boolean isFeatureEnabled(Context context, String name) {
        return getBooleanFlag(context, name);
    }

    public static String getString(Context context, String name) {
        // No default is passed here, so an absent key's result depends on what AppMetaData's
        // object returns for a missing name.
        return AppMetaData.getMetaData(context).getString(name);
    }

    public static String getMetaString(Context context, String name) {
        return getString(context, name);
    }

    public static boolean usesPush(Context context) {
        return getBooleanFlag(context, "APPBOX_USES_PUSH");
    }

    public static boolean isPushFeatureEnabled(Context context) {
        return usesPush(context);
    }

    public static boolean isPushSettingsEnabled(Context context) {
        return usesPush(context);
    }

    public static boolean isFcmEnabled(Context context) {
        return usesPush(context);
    }

    /** Location, whose own source is the fused location provider. */
    public static boolean usesLocation(Context context) {
        return getBooleanFlag(context, "APPBOX_USES_LOCATION");
    }

    public static boolean isLocationFeatureEnabled(Context context) {
        return usesLocation(context);
    }

    public static boolean isLocationSettingsEnabled(Context context) {
        return usesLocation(context);
    }

    public static boolean isFusedLocationEnabled(Context context) {
        return usesLocation(context);
    }

    public static boolean isFusedLocationSupported(Context context) {
        return usesLocation(context);
    }

    /**
     * Wi-Fi and Bluetooth have keys of their own, so they can be on while APPBOX_USES_LOCATION is
     * off.
     */
    public static boolean usesWifi(Context context) {
        return getBooleanFlag(context, "APPBOX_USES_WIFI");
    }

    public static boolean isWifiEnabled(Context context) {
        return usesWifi(context);
    }

    public static boolean isWifiLocationEnabled(Context context) {
        return usesWifi(context);
    }

    public static boolean isWifiLocationSupported(Context context) {
        return usesWifi(context);
    }

    public static boolean usesBluetooth(Context context) {
        return getBooleanFlag(context, "APPBOX_USES_BLUETOOTH");
    }

    public static boolean isBluetoothEnabled(Context context) {
        return usesBluetooth(context);
    }

    public static boolean isBluetoothLocationEnabled(Context context) {
        return usesBluetooth(context);
    }

    public static boolean isBluetoothLocationSupported(Context context) {
        return usesBluetooth(context);
    }

    public static boolean isBackgroundLocationDisabled(Context context) {
        // The sense is reversed from the other switches: true turns background location off, so
        // leaving the key out keeps it allowed.
        return getBooleanFlag(context, "APPBOX_DISABLES_BACKGROUND_LOCATION");
    }

    /** The marketing features work while the SDK is not disabled. */
    public static boolean isMarketingEnabled(Context context) {
        // This reads no manifest key; the answer is only the negation of SdkStatus.isDisabled.
        return !SdkStatus.isDisabled(context);
    }

    private FeatureFlags() {
    }
}
