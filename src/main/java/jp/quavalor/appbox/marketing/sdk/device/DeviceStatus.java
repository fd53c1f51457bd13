package jp.quavalor.appbox.marketing.sdk.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import java.io.IOException;

import jp.quavalor.appbox.core.sdk.exception.AppIdNotFoundException;
import jp.quavalor.appbox.marketing.sdk.common.AppboxCallbackDispatcher;
import jp.quavalor.appbox.marketing.sdk.common.PLog;
import jp.quavalor.appbox.marketing.sdk.common.PrefsStore;
import jp.quavalor.appbox.marketing.sdk.manager.LimitConfig;
import jp.quavalor.appbox.marketing.sdk.net.LocationUpsertRequest;

import org.json.JSONException;

/**
 * The location state of the device: the permission, the user's setting, the sources of the
 * location mode, and the last known position, which the location alarm uploads.
 */
public final class DeviceStatus {
    public static boolean isLocationPermitted(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** The user turned location on and the app may use it. */
    public static boolean isLocationEnabled(Context context) {
        return LimitConfig.isLocationEnabled(context) && isLocationPermitted(context);
    }

    /** What a requested location setting amounts to: on only while permitted. */
    public static boolean resolveLocationEnabled(Context context, boolean enabled) {
        return enabled && isLocationPermitted(context);
    }

    /** Location is enabled and its mode ("all" or "|fused|wifi|...") names the source. */
    static boolean isSourceEnabled(Context context, String source) {
        String mode = LimitConfig.getLocationMode(context);
        return isLocationEnabled(context) && mode != null && (mode.equals("all") || mode.contains("|" + source + "|"));
    }

    /** The most recent last known position of the enabled providers, or null. */
    public static Location getLatestLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location latest = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (latest == null || location.getTime() > latest.getTime())) {
                    latest = location;
                }
            }
        } catch (SecurityException e) {
            PLog.e(e);
        }
        return latest;
    }

    /**
     * Uploads the position when the fused source is on; the server answers the interval (in
     * minutes) of the next upload.
     */
    public static void updateLocation(Context context) {
        if (!isSourceEnabled(context, "fused")) {
            return;
        }
        Location location = getLatestLocation(context);
        if (location == null) {
            return;
        }
        PrefsStore.setLocationRequestTime(context, System.currentTimeMillis());
        try {
            Long interval = new LocationUpsertRequest(context, location).syncExecute();
            LimitConfig.setLocationInterval(context, interval.intValue());
            AppboxCallbackDispatcher.notifyUpdateLocation(context, location);
        } catch (IOException | JSONException | AppIdNotFoundException e) {
            PLog.e(e);
        }
    }

    private DeviceStatus() {
    }
}
