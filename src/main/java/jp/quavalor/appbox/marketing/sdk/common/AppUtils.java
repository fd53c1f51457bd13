package jp.quavalor.appbox.marketing.sdk.common;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import jp.quavalor.appbox.core.sdk.AppboxCoreUtil;
import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncCallback;
import jp.quavalor.appbox.core.sdk.model.AppboxError;
import jp.quavalor.appbox.core.sdk.net.AppboxClient;
import jp.quavalor.appbox.marketing.sdk.AppboxJobService;
import jp.quavalor.appbox.marketing.sdk.AppboxService;

/**
 * Helpers the marketing SDK shares: resources looked up by name, platform checks, images, and
 * handing actions to the SDK's background work.
 */
public final class AppUtils {

    // Resources, looked up by name in the app's package; 0 or null when the app has none.

    public static int getResourceId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static String getResourceString(Context context, String name, String type) {
        int id = getResourceId(context, name, type);
        return id == 0 ? null : context.getString(id);
    }

    public static String getResourceString(Context context, String name) {
        return getResourceString(context, name, "string");
    }

    public static String getStringResource(Context context, String name) {
        return getResourceString(context, name);
    }

    public static String getConfigString(Context context, String name) {
        return getResourceString(context, name);
    }

    public static String getSetting(Context context, String name) {
        return getResourceString(context, name);
    }

    public static String getFormattedString(Context context, String name, Object[] args) {
        return context.getString(getResourceId(context, name, "string"), args);
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * A class name as the manifest gives it (".Name" is in the app's package), or null when no
     * such class exists.
     */
    public static String resolveClassName(Context context, String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        String className = name.startsWith(".") ? context.getPackageName() + name : name;
        try {
            Class.forName(className);
            return className;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    // Time

    public static String getFriendlyTime(Context context, long timestamp) {
        return DateUtils.getRelativeTimeSpanString(timestamp, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public static String formatTime(Context context, long timestamp) {
        return getFriendlyTime(context, timestamp);
    }

    // Background work: every action goes to ServiceIntentHandler through the job service (the
    // intent service before Android 8.0).

    public static void forwardIntent(Context context, Intent intent) {
        if (AppboxUtils.isJobSchedulerSupported()) {
            AppboxJobService.enqueueWorkStart(context, intent);
        } else {
            context.startService(new Intent(intent).setClass(context, AppboxService.class));
        }
    }

    public static void sendBroadcast(Context context, Intent intent) {
        forwardIntent(context, intent);
    }

    public static void sendBroadcast(Context context, String action) {
        forwardIntent(context, new Intent(action));
    }

    public static void sendAction(Context context, String action) {
        sendBroadcast(context, action);
    }

    public static void sendActionBroadcast(Context context, String action) {
        sendBroadcast(context, action);
    }

    public static void sendBroadcastAction(Context context, String action) {
        sendBroadcast(context, action);
    }

    /** No WorkManager here: the job service runs the work. */
    public static boolean usesWorkManager() {
        return false;
    }

    // Images

    public static boolean canLoadImage(Context context, String url) {
        return !TextUtils.isEmpty(url);
    }

    /** Downloads the image on the calling thread; null when that fails. */
    public static Bitmap loadImage(Context context, String url) {
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            PLog.e(e);
            return null;
        }
    }

    public static void setIcon(final Context context, final ImageView imageView, final String iconUrl) {
        if (!canLoadImage(context, iconUrl)) {
            return;
        }
        AppboxClient.downloadImage(context, iconUrl, new AppboxAsyncCallback<Bitmap>() {
            @Override
            public void onComplete(final Bitmap bitmap) {
                AppboxCoreUtil.runOnUiThread(() -> imageView.setImageBitmap(bitmap));
            }

            @Override
            public void onError(AppboxError error) {
            }
        });
    }

    // Platform and permissions

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static int getTargetSdkVersion(Context context) {
        return context.getApplicationInfo().targetSdkVersion;
    }

    /** The opt-in screens ask for runtime permissions, which exist from Android 6.0. */
    public static boolean canShowOptinFragment(Context context) {
        return isMarshmallowOrLater();
    }

    /** The information opt-in has not been agreed to yet. */
    public static boolean isOptinRequired(Context context) {
        return !PrefsStore.getFlag(context, "appbox_optin_information");
    }

    public static boolean isNotificationChannelSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean hasNotificationChannels() {
        return isNotificationChannelSupported();
    }

    /** The app's notification settings screen opens from Android 8.0. */
    public static boolean isNotificationSettingsAvailable() {
        return isNotificationChannelSupported();
    }

    /** Posting notifications needs the runtime permission from Android 13, for apps targeting it. */
    public static boolean isNotificationPermissionRequired(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getTargetSdkVersion(context) >= Build.VERSION_CODES.TIRAMISU;
    }

    public static boolean requiresExactAlarmPermission(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    public static boolean isLocationFeatureEnabled(Context context) {
        return FeatureFlags.isLocationFeatureEnabled(context);
    }

    /** From Android 12 fine location is asked for together with coarse. */
    public static boolean shouldRequestCoarseLocation() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /** From Android 11, apps targeting it ask for background location on its own. */
    public static boolean needsSeparateBackgroundLocationRequest(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && getTargetSdkVersion(context) >= Build.VERSION_CODES.R;
    }

    public static boolean canRequestBackgroundLocation(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isBluetoothAvailable(Context context) {
        return FeatureFlags.usesBluetooth(context)
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /** Beacon scans need the Bluetooth scan permission from Android 12. */
    public static boolean isBluetoothScanRequired(Context context) {
        return isBluetoothAvailable(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    private AppUtils() {
    }
}
