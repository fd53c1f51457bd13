/*
 * Logging and debug helpers for the SDK. The level methods d, i, v and w write to logcat under the
 * tag "appbox" only when isDebugSdk() is true, which here it never is, while ee always writes and
 * both e overloads drop their input. The toast helpers send a TOAST broadcast when their feature
 * flag is on. WorkLog routes work reports into i, and writeWorkManagerLog appends one timestamped
 * line per intent to a text file on external storage when APPBOX_WORKMANAGER_DEBUG_LOG is enabled.
 */
package jp.quavalor.appbox.marketing.sdk.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.PermissionChecker;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Objects;

public final class PLog {
    /**
     * Before Marshmallow storage permission is granted at install time, so it counts as held.
     */
    private static boolean hasStoragePermission(Context context) {
        if (!AppUtils.isMarshmallowOrLater()) {
            return true;
        }
        return PermissionChecker.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void d(String msg) {
        if (!isDebugSdk()) {
            return;
        }

        Log.i("appbox", msg);
    }

    public static void e(String msg) {
    }

    public static void ee(String msg) {
        Log.e("appbox", msg);
    }

    /**
     * Same broadcast as toast(), but gated on APPBOX_EVENTACTION_DEBUG instead of APPBOX_DEBUG.
     */
    public static void eventActionToast(Context context, String msg) {
        if (isDebugEventAction(context)) {
            Intent toast = new Intent();
            toast.setAction("jp.quavalor.appbox.marketing.sdk.intent.TOAST");
            toast.putExtra("msg", msg);
            AppUtils.sendBroadcast(context, toast);
            Log.i("appbox", msg);
        }
    }

    public static void i(String msg) {
        if (!isDebugSdk()) {
            return;
        }

        Log.i("appbox", msg);
    }

    public static boolean isDebugEventAction(Context context) {
        return FeatureFlags.isEnabled(context, "APPBOX_EVENTACTION_DEBUG");
    }

    public static boolean isDebugOut(Context context) {
        return false;
    }

    public static boolean isDebugSdk() {
        return false;
    }

    public static void e(Exception e) {
    }

    /**
     * Pre-Marshmallow devices return here, so requestPermissions is only reached where it exists.
     * It returns at once; the user's answer arrives in the activity's onRequestPermissionsResult
     * with request code 99, and the calling thread is then held for two seconds.
     */
    public static void requestWritePermission(Activity activity) {
        if (hasStoragePermission(activity)) {
            return;
        }

        activity.requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 99);

        try {
            Thread.sleep(2000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The message goes out as a broadcast with the TOAST action and a "msg" extra; showing it is
     * left to whatever receiver handles that action, and it is also written to logcat.
     */
    public static void toast(Context context, String msg) {
        if (FeatureFlags.isEnabled(context, "APPBOX_DEBUG")) {
            // toastにして
            Intent toast = new Intent();
            toast.setAction("jp.quavalor.appbox.marketing.sdk.intent.TOAST");
            toast.putExtra("msg", msg);
            AppUtils.sendBroadcast(context, toast);
            Log.i("appbox", msg);
        }
    }

    public static void v(String msg) {
        if (!isDebugSdk()) {
            return;
        }

        Log.i("appbox", msg);
    }

    public static void w(String msg) {
        if (!isDebugSdk()) {
            return;
        }

        Log.i("appbox", msg);
    }

    /**
     * Where the job service reports the work it was handed.
     */
    public static final WorkLog logger = new WorkLog();

    /**
     * Reached through the shared PLog.logger; the instance methods log through i(), so they are
     * silent whenever isDebugSdk() is false, and the static log(String) does nothing.
     */
    public static class WorkLog {
        public static void log(String msg) {
        }

        public void log(Context context, String msg) {
            i("<WORK> " + msg);
        }

        public void log(Context context, Intent intent, String result) {
            i("<WORK> " + (intent == null ? "" : intent.getAction() + " ") + result);
        }

        public static void writeWorkManagerLog(Context context, Intent intent) {
            if (!FeatureFlags.isEnabled(context, "APPBOX_WORKMANAGER_DEBUG_LOG")) {
                return;
            }

            // [START_ACTIVITY] をスキップ
            if (Objects.equals(intent.getAction(), "jp.quavalor.appbox.marketing.sdk.intent.START_ACTIVITY")) {
                return;
            }

            BufferedWriter bw = null;
            if (!isExternalStorageMounted()) {
                return;
            }
            String action = intent.getAction();
            // Null or empty actions and the frequent scan actions are never written.
            if (action == null || action.isEmpty() ||
                    action.equals("jp.quavalor.appbox.marketing.sdk.action.BLUETOOTH_SCAN") ||
                    action.equals("jp.quavalor.appbox.marketing.sdk.action.WIFI_SCAN") ||
                    action.equals("jp.quavalor.appbox.marketing.sdk.action.WIFI_SCAN_RESULTS")) {
                return;
            }
            // Strips the package prefixes, so "jp.quavalor.appbox.marketing.sdk.intent.FOO" becomes
            // "FOO".
            String strIntentLog = action.replace("jp.quavalor.appbox.marketing.sdk.action.", "")
                    .replace("jp.quavalor.appbox.marketing.sdk.intent.", "");
            Bundle bundle = intent.getExtras();
            // Extras are appended only when there are at least two; a single extra is left out.
            if (bundle != null && bundle.size() > 1) {
                StringBuilder sb = new StringBuilder();
                sb.append("(");
                for (String key : bundle.keySet()) {
                    if (key == null) {
                        continue;
                    }
                    Object value = bundle.get(key);
                    String s_value = String.valueOf(value);
                    // Values whose text contains the stripped action name are skipped. Example:
                    // action ending in FOO with extras "FOO", 5 and "x" builds "(5,x,)", trimmed
                    // below to "FOO(5,x)"; if every value is skipped the result is "FOO()". Order
                    // follows the bundle's key set.
                    if (!s_value.contains(strIntentLog))
                        sb.append(value).append(",");
                }
                sb.append(")");
                strIntentLog += sb;
                strIntentLog = strIntentLog.replace(",)", ")");
            }

            //インストール日時からファイル名のためのフォーマットを設定
            long installTime = 0;
            try {
                installTime = context.getPackageManager().getPackageInfo(
                        context.getPackageName(),
                        0
                ).firstInstallTime;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmss");

            //ファイル名を生成
            String fileDirPath = String.format("%s/%s", Environment.getExternalStorageDirectory().getPath(), "Documents/appbox");
            if (!ensureDirectory(fileDirPath)) {
                fileDirPath = Objects.requireNonNull(context.getExternalFilesDir("appbox")).getPath();
            }
            if (!ensureDirectory(fileDirPath)) return;

            // One file per install, named WorkManagerLog_ plus the first-install time as
            // MMddHHmmss, so every call appends to the same file.
            String fileName = String.format("%s/%s_%s.txt", fileDirPath, "WorkManagerLog", sdf.format(installTime));

            //ログ出力フォーマットを作成
            sdf = new SimpleDateFormat("MM/dd HH:mm:ss.SSS");
            // Each line reads like "MM/dd HH:mm:ss.SSS : FOO(5,x)" in the device's time zone.
            String formatStr = String.format("%s : %s\n", sdf.format(new Timestamp(System.currentTimeMillis())), strIntentLog);

            try {
                // Opened in append mode; the finally block closes the writer even when the append
                // fails.
                bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName, true), StandardCharsets.UTF_8));
                bw.append(formatStr);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (bw != null) {
                    try {
                        bw.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        private static boolean isExternalStorageMounted() {
            return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        }

        /**
         * mkdir creates only the last path segment, so it fails when a parent such as Documents is
         * missing, which sends the caller to its fallback.
         */
        private static boolean ensureDirectory(String path) {
            File dir = new File(path);

            if (dir.exists()) {
                // 存在する場合はディレクトリか確認
                return dir.isDirectory();
            } else {
                // 存在しない場合は作成
                return dir.mkdir();
            }
        }
    }

    /**
     * No instances; every member is static.
     */
    private PLog() {}
}
