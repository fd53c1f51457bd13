/*
 * Stores the SDK's push, location, sound, vibration and message-count settings in PrefsStore, and
 * keeps the server's user record in step when push or location changes. Location state is a
 * pipe-delimited mode string ("all", or names such as "|fused|wifi|") plus a separate on/off flag.
 * LocationFlags turns a mode into per-source booleans masked by FeatureFlags, and diff turns two
 * modes into field changes. syncChange and setPushEnabled hand those changes to sendAndSave, which
 * on a background task filters them through buildSendList, posts them, saves the preference,
 * tracks the status, refreshes the device and calls AppboxManager.checkStatus. One static
 * progressDialog is shared by showProgress and dismissProgress.
 */
package jp.quavalor.appbox.marketing.sdk.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.quavalor.appbox.core.sdk.AppboxCore;
import jp.quavalor.appbox.core.sdk.AppboxCoreUtil;
import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncCallback;
import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncTask;
import jp.quavalor.appbox.core.sdk.model.AppboxError;
import jp.quavalor.appbox.core.sdk.tracking.AppboxTrackEventMarketing;
import jp.quavalor.appbox.marketing.sdk.common.AppboxMarketingDialogHelper;
import jp.quavalor.appbox.marketing.sdk.common.AppUtils;
import jp.quavalor.appbox.marketing.sdk.common.FeatureFlags;
import jp.quavalor.appbox.marketing.sdk.common.KeyValuePair;
import jp.quavalor.appbox.marketing.sdk.common.PLog;
import jp.quavalor.appbox.marketing.sdk.common.PrefsStore;
import jp.quavalor.appbox.marketing.sdk.device.DeviceManager;
import jp.quavalor.appbox.marketing.sdk.device.DeviceStatus;
import jp.quavalor.appbox.marketing.sdk.net.UserUpdateRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class LimitConfig {

    /**
     * Returns null when no mode was ever stored, and LocationFlags reads null as "all".
     */
    public static String getLocationMode(Context context) {
        return PrefsStore.getStringOrNull(context, "appbox_location_mode");
    }

    /**
     * Builds the mode string from the requested sources, listing only sources whose feature flag
     * is on. Example with all three flags on and gps=true, wifi=false, beacon=true: items are
     * fused, wifi and bluetooth, tmpList is [fused, bluetooth] and isAll is false, so the result
     * is "|fused|bluetooth|". If every listed source is requested, the result is "all". If no
     * flags are on, or none of the sources is requested, the result is "||".
     */
    private static String buildLocationMode(Context context, boolean gpsEnabled, boolean wifiEnabled, boolean beaconEnabled) {
        List<KeyValuePair> items = new ArrayList<KeyValuePair>();

        if (FeatureFlags.isFusedLocationEnabled(context)) {
            items.add(new KeyValuePair("fused", gpsEnabled));
        }
        if (FeatureFlags.isWifiEnabled(context)) {
            items.add(new KeyValuePair("wifi", wifiEnabled));
        }
        if (FeatureFlags.isBluetoothEnabled(context)) {
            items.add(new KeyValuePair("bluetooth", beaconEnabled));
        }

        if (items.size() == 0) {
            return "||";
        }

        boolean isAll = true;
        List<String> tmpList = new ArrayList<String>();

        for (KeyValuePair item: items) {
            if ((Boolean)item.second) {
                tmpList.add((String)item.first);
            } else {
                isAll = false;
            }
        }

        if (isAll) {
            return "all";
        } else {
            // The outer pipes let LocationFlags match whole names with contains("|wifi|"), even
            // for the first and last entries.
            return "|" + TextUtils.join("|", tmpList) + "|";
        }
    }

    /**
     * Per-source location state derived from one mode string. A field can only be true when the
     * matching feature flag is on.
     */
    private static class LocationFlags {

        public boolean fusedEnabled;
        public boolean wifiEnabled;
        public boolean bluetoothEnabled;

        public LocationFlags(Context context, String mode) {
            // A mode with no names, such as "" or "||", leaves every flag false. No stored mode
            // counts as the default, "all".
            if (mode == null || mode.equals("all")) {
                fusedEnabled = FeatureFlags.isFusedLocationEnabled(context);
                wifiEnabled = FeatureFlags.isWifiEnabled(context);
                bluetoothEnabled = FeatureFlags.isBluetoothEnabled(context);
            } else {
                fusedEnabled = FeatureFlags.isFusedLocationEnabled(context) && mode.contains("|fused|");
                wifiEnabled = FeatureFlags.isWifiEnabled(context) && mode.contains("|wifi|");
                bluetoothEnabled = FeatureFlags.isBluetoothEnabled(context) && mode.contains("|bluetooth|");
            }
        }

        /**
         * Lists, under server field names, the target's values for the sources that differ from
         * this instance. Example: this built from "all" with all flags on, and target built from
         * "|fused|", gives wifi_enabled=false and bluetooth_enabled=false. An empty list means
         * there is nothing to send.
         */
        public List<KeyValuePair> diff(LocationFlags target) {
            List<KeyValuePair> ret = new ArrayList<KeyValuePair>();

            if (fusedEnabled != target.fusedEnabled) {
                ret.add(new KeyValuePair("location_enabled", target.fusedEnabled));
            }
            if (wifiEnabled != target.wifiEnabled) {
                ret.add(new KeyValuePair("wifi_enabled", target.wifiEnabled));
            }
            if (bluetoothEnabled != target.bluetoothEnabled) {
                ret.add(new KeyValuePair("bluetooth_enabled", target.bluetoothEnabled));
            }
            return ret;
        }
    }

    /**
     * Values outside 1..999 fall back to 5, so 0 or 1000 is stored as "5". The value is kept as a
     * string.
     */
    public static void setLocationInterval(Context context, int sec) {
        if (sec <= 0 || sec > 999) {
            sec = 5;
        }
        PrefsStore.putString(context, "appbox_location_interval", String.valueOf(sec));
    }

    /**
     * key names the preference saved after success, and val must match its type or the cast below
     * throws: a String for appbox_location_mode, a Boolean for every other key. changes holds
     * diff-style entries. result gets onError on privacy denial, network failure or JSON failure,
     * and onComplete(true) otherwise.
     */
    private static void sendAndSave(final Context context, final String key, final Object val, final List<KeyValuePair> changes, final AppboxAsyncCallback<Boolean> result) {
        if (AppboxCore.checkPrivacyControlDenied(context)) {
            result.onError(new AppboxError(AppboxError.ErrorType.PrivacyDenied, null, null));
            return;
        }

        // The progress dialog only appears when context is an Activity.
        LimitConfig.showProgress(context, 5, true);

        new AppboxAsyncTask(new AppboxAsyncTask.ApiListener() {
            @Override
            public String doInBackground() {
                List<KeyValuePair> post = null;
                try {
                    // Only entries that survive buildSendList are posted. When none survive, no
                    // request is made, but the preference is still saved below.
                    post = LimitConfig.buildSendList(context, changes);
                    if (post.size() > 0) {
                        UserUpdateRequest req = new UserUpdateRequest(context, post, true);
                        req.syncExecute();
                    }
                } catch (IOException e) {
                    PLog.e(e);
                    // On failure the preference is left unchanged. The error dialog is skipped
                    // when the host app uses privacy control.
                    LimitConfig.dismissProgress();
                    if (!AppboxCore.usesPrivacyControl(context)) {
                        LimitConfig.showErrorDialog(context, 6);
                    }
                    result.onError(new AppboxError(AppboxError.ErrorType.NetworkError, null, e.getMessage()));
                    return null;
                } catch (JSONException e) {
                    PLog.e(e);
                    LimitConfig.dismissProgress();
                    if (!AppboxCore.usesPrivacyControl(context)) {
                        LimitConfig.showErrorDialog(context, 6);
                    }
                    result.onError(new AppboxError(AppboxError.ErrorType.ResponseError, null, e.getMessage()));
                    return null;
                }

                // Reached only when the request succeeded or was not needed.
                LimitConfig.dismissProgress();

                // The location mode is the only String-valued key handled here.
                if (key.equals("appbox_location_mode")) {
                    PrefsStore.putString(context, key, (String) val);
                } else {
                    PrefsStore.putBoolean(context, key, (Boolean) val);
                }

                // Tracking uses post, the list actually sent, so a location change that
                // buildSendList dropped is not tracked.
                LimitConfig.trackStatus(context, post);

                // A device refresh runs once if any change turns push, wifi or bluetooth on.
                // Turning sources off, or a location_enabled change, does not trigger it.
                for (KeyValuePair p: changes) {
                    if ((p.first.equals("push_enabled") || p.first.equals("wifi_enabled") || p.first.equals("bluetooth_enabled")) && (Boolean) p.second) {
                        DeviceManager.refreshDevice(context);
                        break;
                    }
                }
                AppboxManager.checkStatus(context);
                // result is called from inside doInBackground, and onPostExecute does nothing.
                result.onComplete(true);
                return null;
            }

            @Override
            public void onPostExecute(String str) {
            }
        }).execute(true);
    }

    /**
     * Shared path for the location setters: oldMode and newMode are only compared through
     * LocationFlags, while key and val are what gets saved. Before SDK initialization it shows the
     * error dialog and completes with false. When the masked flags match, it completes with true
     * without saving val, so a mode that differs only in sources whose feature flags are off is
     * never stored.
     */
    private static void syncChange(Context context, String key, Object val, String oldMode, String newMode, AppboxAsyncCallback<Boolean> result) {
        if (!UserManager.isSdkInitialized(context)) {
            LimitConfig.showErrorDialog(context, 7);
            result.onComplete(false);
            return;
        }

        LocationFlags oldLoc = new LocationFlags(context, oldMode);
        LocationFlags newLoc = new LocationFlags(context, newMode);
        List<KeyValuePair> changes = oldLoc.diff(newLoc);
        if (changes.size() == 0) {
            result.onComplete(true);
            return;
        }

        LimitConfig.sendAndSave(context, key, val, changes, result);
    }

    /**
     * mode is compared and saved as given, without the normalizing that buildLocationMode does.
     */
    public static void setLocationMode(Context context, String mode, AppboxAsyncCallback<Boolean> result) {
        final String key = "appbox_location_mode";
        final String oldMode = getLocationMode(context);
        syncChange(context, key, mode, oldMode, mode, result);
    }

    public static void setSoundEnabled(Context context, boolean enabled) {
        PrefsStore.putBoolean(context, "appbox_sound_enabled", enabled);
    }

    /**
     * Completes with false when the state is already the requested one. The switch uses "" (no
     * sources) as one side of the diff. For example, enabling with no stored mode and all flags on
     * sends location_enabled, wifi_enabled and bluetooth_enabled as true. The Boolean is then
     * saved under appbox_location_enabled.
     */
    public static void setLocationEnabled(Context context, boolean enabled, AppboxAsyncCallback<Boolean> result) {
        if (isLocationEnabled(context) == enabled) {
            result.onComplete(false);
            return;
        }

        final String key = "appbox_location_enabled";
        final String mode = getLocationMode(context);
        final String oldMode = enabled ? "" : mode;
        final String newMode = enabled ? mode : "";
        syncChange(context, key, enabled, oldMode, newMode, result);
    }

    /**
     * The booleans are normalized into a mode string, which is both compared and saved.
     */
    public static void setLocationSources(Context context, boolean gpsEnabled, boolean wifiEnabled, boolean beaconEnabled, AppboxAsyncCallback<Boolean> result) {
        final String key = "appbox_location_mode";
        final String oldMode = getLocationMode(context);
        final String newMode = buildLocationMode(context, gpsEnabled, wifiEnabled, beaconEnabled);
        syncChange(context, key, newMode, oldMode, newMode, result);
    }

    /**
     * Reports only push_enabled and location_enabled entries, with one combined call when both are
     * present. A non-Boolean value ends tracking through the ClassCastException catch.
     */
    private static void trackStatus(Context context, List<KeyValuePair> send) {
        if (send == null || send.isEmpty()) {
            return;
        }

        try {
            boolean hasPush = false;
            boolean hasLocation = false;
            boolean push = false;
            boolean location = false;
            for (KeyValuePair tmp: send) {
                if (tmp.first.equals("push_enabled")) {
                    push = (Boolean) tmp.second;
                    hasPush = true;
                }
                if (tmp.first.equals("location_enabled")) {
                    location = (Boolean) tmp.second;
                    hasLocation = true;
                }
            }

            if (hasPush && hasLocation) {
                AppboxTrackEventMarketing.updateStatus(context, push, location);
            } else if (hasPush) {
                AppboxTrackEventMarketing.updatePushStatus(context, push);
            } else if (hasLocation) {
                AppboxTrackEventMarketing.updateLocationStatus(context, location);
            }
        } catch (ClassCastException e) {
            return;
        }
    }

    /**
     * Maps diff entries to the request body. enabled and push_enabled pass through unchanged.
     * location_enabled is resolved against device status and is sent only if it differs from the
     * status JSON last stored under appbox_old_send_value. Other keys, such as wifi_enabled and
     * bluetooth_enabled, add nothing. A JSONException reaches sendAndSave as a ResponseError.
     */
    private static List<KeyValuePair> buildSendList(Context context, List<KeyValuePair> changes) throws JSONException {
        String oldSendValue = PrefsStore.getStringOrNull(context, "appbox_old_send_value");
        List<KeyValuePair> send = new ArrayList<KeyValuePair>();
        JSONObject oldSend = UserManager.getStatusJson(context, oldSendValue);

        for (KeyValuePair p: changes) {
            if (p.first.equals("enabled")) {
                send.add(new KeyValuePair("enabled", p.second));
            } else if (p.first.equals("push_enabled")) {
                send.add(new KeyValuePair("push_enabled", p.second));
            } else if (p.first.equals("location_enabled")) {
                boolean val = DeviceStatus.resolveLocationEnabled(context, (Boolean)p.second);
                if (UserManager.isStatusChanged(oldSend, "location_enabled", val)) {
                    send.add(new KeyValuePair("location_enabled", val));
                }
            }
        }
        return send;
    }

    /**
     * Reads appbox_enabled, the key that setPushEnabled saves to.
     */
    public static boolean isPushEnabled(Context context) {
        return PrefsStore.getFlag(context, "appbox_enabled");
    }

    public static boolean isLocationEnabled(Context context) {
        return PrefsStore.getFlag(context, "appbox_location_enabled");
    }

    public static boolean isSoundEnabled(Context context) {
        return PrefsStore.getFlag(context, "appbox_sound_enabled");
    }

    public static boolean isVibrationEnabled(Context context) {
        return PrefsStore.getFlag(context, "appbox_vibration_enabled");
    }

    /**
     * Falls back to 1000 when the stored value isn't a valid integer, or when no value is stored
     * and the configured default isn't one. For example, "abc" gives 1000.
     */
    public static int getMessagesNum(Context context) {
        int ret = 1000;
        String defaultValue = AppUtils.getConfigString(context, "appbox_messages_num_default");
        try {
            String value = PrefsStore.getString(context, "appbox_messages_num", defaultValue);
            ret = Integer.parseInt(value);
        } catch (NumberFormatException e) {
        }
        return ret;
    }

    /**
     * A zero or negative count is stored as 1000.
     */
    public static void setMessagesNum(Context context, int num) {
        if (num <= 0) {
            num = 1000;
        }
        PrefsStore.putString(context, "appbox_messages_num", String.valueOf(num));
    }

    // Progress dialog

    private static AlertDialog progressDialog = null;

    /**
     * Posts to the UI thread. With show true it creates the shared progressDialog only if none is
     * open, so repeated calls keep one dialog. With show false it shows a dialog for message
     * without keeping a reference. showErrorDialog shows errors this way, and dismissProgress does
     * not close those dialogs.
     */
    private static void showProgress(final Context context, final int message, final boolean show) {
        if (context instanceof Activity == false) {
            return;
        }

        final Activity activity = (Activity)context;
        AppboxCoreUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    if (progressDialog == null) {
                        progressDialog = AppboxMarketingDialogHelper.showProgressDialog(activity, message);
                    }
                } else {
                    AppboxMarketingDialogHelper.showProgressDialog(activity, message);
                }
            }
        });
    }

    private static void dismissProgress() {
        // Runs on the UI thread after a showProgress posted before it, so that dialog is dismissed.
        AppboxCoreUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        });
    }

    private static void showErrorDialog(Context context, int message) {
        showProgress(context, message, false);
    }

    public static void setVibrationEnabled(Context context, boolean enabled) {
        PrefsStore.putBoolean(context, "appbox_vibration_enabled", enabled);
    }

    /**
     * Completes with false when marketing is off. Before SDK initialization, enabling is saved
     * locally and applied through checkStatus without contacting the server, while disabling shows
     * the error dialog and completes with false. A value equal to the stored one completes with
     * true. Otherwise push_enabled is sent and appbox_enabled is saved through sendAndSave.
     */
    public static void setPushEnabled(final Context context, final boolean val, final AppboxAsyncCallback<Boolean> result) {
        if (!FeatureFlags.isMarketingEnabled(context)) {
            result.onComplete(false);
            return;
        }

        if (!UserManager.isSdkInitialized(context)) {
            if (val) {
                PrefsStore.putBoolean(context, "appbox_enabled", true);
                AppboxManager.checkStatus(context);
                result.onComplete(true);
            } else {
                LimitConfig.showErrorDialog(context, 7);
                result.onComplete(false);
            }
            return;
        }

        if (LimitConfig.isPushEnabled(context) == val) {
            result.onComplete(true);
            return;
        }

        List<KeyValuePair> post = new ArrayList<KeyValuePair>();
        post.add(new KeyValuePair("push_enabled", val));
        LimitConfig.sendAndSave(context, "appbox_enabled", val, post, result);
    }

    /**
     * Opens the system notification settings for this app's package, and does nothing when
     * AppUtils reports them unavailable.
     */
    public static void openNotificationSettings(Context context) {
        if (!AppUtils.isNotificationSettingsAvailable()) {
            return;
        }

        Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
        intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
        context.startActivity(intent);
    }
}
