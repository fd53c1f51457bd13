/*
 * Reads and writes the user-facing SDK settings (push, location, sound, vibration, location source
 * and Bluetooth scan interval), forwarding each to LimitConfig or BluetoothScanner. Setters that
 * take an AppboxAsyncCallback report their outcome through it, while sound and vibration setters
 * return nothing.
 */
package jp.quavalor.appbox.marketing.sdk;

import android.content.Context;

import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncCallback;
import jp.quavalor.appbox.marketing.sdk.device.BluetoothScanner;
import jp.quavalor.appbox.marketing.sdk.manager.LimitConfig;

public final class AppboxSettingUtils {

    public static boolean isPushEnabled(Context context) {
        return LimitConfig.isPushEnabled(context);
    }

    public static void setPushEnabled(Context context,
                                      boolean enabled,
                                      AppboxAsyncCallback<Boolean> callback) {
        LimitConfig.setPushEnabled(context, enabled, callback);
    }

    public static boolean isLocationEnabled(Context context) {
        return LimitConfig.isLocationEnabled(context);
    }

    public static void setLocationEnabled(Context context,
                                          boolean enabled,
                                          AppboxAsyncCallback<Boolean> callback) {
        LimitConfig.setLocationEnabled(context, enabled, callback);
    }

    public static boolean isSoundEnabled(Context context) {
        return LimitConfig.isSoundEnabled(context);
    }

    public static void setSoundEnabled(Context context, boolean enabled) {
        LimitConfig.setSoundEnabled(context, enabled);
    }

    public static boolean isVibrationEnabled(Context context) {
        return LimitConfig.isVibrationEnabled(context);
    }

    public static void setVibrationEnabled(Context context, boolean enabled) {
        LimitConfig.setVibrationEnabled(context, enabled);
    }

    public static String getLocationMode(Context context) {
        return LimitConfig.getLocationMode(context);
    }

    /**
     * Takes the location mode as one string, while the overload below takes three separate source
     * flags.
     */
    public static void setLocationSource(Context context,
                                                  String mode,
                                                  AppboxAsyncCallback<Boolean> callback) {
        LimitConfig.setLocationMode(context, mode, callback);
    }

    public static void setLocationSource(Context context,
                                         boolean gps, boolean wifi, boolean bluetooth,
                                         AppboxAsyncCallback<Boolean> callback) {
        LimitConfig.setLocationSources(context, gps, wifi, bluetooth, callback);
    }

    /**
     * @param context Context
     * @return scan interval (sec)
     */
    public static int getBluetoothScanInterval(Context context) {
        // The scanner's interval is in milliseconds and is converted to seconds by integer
        // division. For example, 90500 ms gives 90.
        return (int) (BluetoothScanner.getScanInterval(context) / 1000);
    }

    /**
     * @param context Context
     * @param second sec
     */
    public static boolean setBluetoothScanInterval(Context context, int second) {
        // Passes the value in seconds as given, and returns the scanner's boolean result.
        return BluetoothScanner.setScanInterval(context, second);
    }

    private AppboxSettingUtils() {}

}
