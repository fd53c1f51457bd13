/*
 * Records the app and device environment in shared preferences and turns it into core tracking
 * events. It also provides helpers that pick the API domain and start optional SDK modules by
 * reflection. syncAppEnvironment reads the version and carrier. On the first run, when there is no
 * appbox_core_enabled flag, it saves every value, sets the flag and stores one _install.sdk event
 * with seven items. On later runs it compares each stored value with the current one, saves only
 * what changed, and stores one _update.env event listing those changes, or nothing when nothing
 * changed.
 */
package jp.quavalor.appbox.core.sdk.manager;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.content.pm.PackageInfoCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import jp.quavalor.appbox.core.sdk.common.AppMetaData;
import jp.quavalor.appbox.core.sdk.common.AppboxEventTypes;
import jp.quavalor.appbox.core.sdk.common.AppboxPrefsStore;
import jp.quavalor.appbox.core.sdk.common.SdkInfo;
import jp.quavalor.appbox.core.sdk.model.AppboxEventItem;

public final class AppboxInitializer {
    public static void syncAppEnvironment(Context context) {
        int appVerCode;
        String appVerName;
        String carrier;

        try {
            PackageInfo packageInfo = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            // The long version code is narrowed to int to match the int preference it is stored in
            // and compared against.
            appVerCode = (int) PackageInfoCompat.getLongVersionCode(packageInfo);
            appVerName = packageInfo.versionName;
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            carrier = telephonyManager.getSimOperatorName();
            // A null operator name becomes the placeholder text; an empty name is kept as it is.
            if (carrier == null) {
                carrier = "<unknown carrier>";
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Fallbacks when the own package can't be looked up; carrier is empty here rather than
            // the placeholder, so a later run that reads a carrier name sees it differ from what
            // was stored.
            appVerCode = -1;
            appVerName = "<unknown version>";
            carrier = "";
        }

        SharedPreferences preferences = context.getSharedPreferences("jp.quavalor.appbox_prefs",
                Context.MODE_PRIVATE);

        // appbox_core_enabled marks that the first-run snapshot is saved, and it is written only
        // after all the values in this branch.
        if (!preferences.contains("appbox_core_enabled")) {
            AppboxPrefsStore.putString(context, "appbox_app_version_name", appVerName);
            AppboxPrefsStore.putInt(context, "appbox_evt_app_version", appVerCode);
            int sdkInt = SdkInfo.version;
            AppboxPrefsStore.putInt(context, "appbox_core_sdk_version", sdkInt);
            String osVersion = Build.VERSION.RELEASE;
            AppboxPrefsStore.putString(context, "appbox_os_version", osVersion);
            String model = Build.MODEL;
            AppboxPrefsStore.putString(context, "appbox_model", model);
            String device = Build.MANUFACTURER;
            AppboxPrefsStore.putString(context, "appbox_vender", device);
            AppboxPrefsStore.putString(context, "appbox_carrier", carrier);
            // Reuses the editor shared through AppboxPrefsStore, creating it if no earlier call
            // has.
            if (AppboxPrefsStore.editor == null) {
                AppboxPrefsStore.editor = context.getSharedPreferences("jp.quavalor.appbox_prefs", Context.MODE_PRIVATE)
                        .edit();
            }
            SharedPreferences.Editor editor = AppboxPrefsStore.editor;
            editor.putBoolean("appbox_core_enabled", true);
            // commit writes synchronously, so the flag is on disk before the install event is
            // stored.
            editor.commit();

            ArrayList<AppboxEventItem> list = new ArrayList<>();

            // All seven values go out together in one install event, including the -1 and
            // placeholder fallbacks if the package lookup failed.
            list.add(new AppboxEventItem("appVer", String.valueOf(appVerCode)));
            list.add(new AppboxEventItem("appVerName", appVerName));
            list.add(new AppboxEventItem("vendor", device));
            list.add(new AppboxEventItem("model", model));
            list.add(new AppboxEventItem("osVer", osVersion));
            list.add(new AppboxEventItem("sdkVer", String.valueOf(sdkInt)));
            list.add(new AppboxEventItem("carrier", carrier));

            EventTrackingUtils.storeEvent(
                    context,
                    "_install.sdk",
                    EventTrackingUtils.buildEventValueString(list),
                    AppboxEventTypes.CORE
            );
        } else {
            int prevSdkInt = AppboxPrefsStore.getInt(context, "appbox_core_sdk_version");
            int sdkInt = SdkInfo.version;

            ArrayList<AppboxEventItem> list = new ArrayList<>();

            int prevAppVerCode = AppboxPrefsStore.getInt(context, "appbox_evt_app_version");
            String prevAppVerName = AppboxPrefsStore.getString(context, "appbox_app_version_name");
            int coreSdkVerCode = AppboxPrefsStore.getInt(context, "appbox_core_sdk_version");
            String osVersion = AppboxPrefsStore.getString(context, "appbox_os_version");
            String prevModel = AppboxPrefsStore.getString(context, "appbox_model");
            String prevDevice = AppboxPrefsStore.getString(context, "appbox_vender");
            String prevCarrier = AppboxPrefsStore.getString(context, "appbox_carrier");
            // A change in either the code or the name reports both: stored 10 and "1.0" with
            // current 11 and "1.0" gives appVer 11 and appVerName 1.0.
            if (appVerCode != prevAppVerCode || !appVerName.equals(prevAppVerName)) {
                // アプリバージョンの更新
                AppboxPrefsStore.putInt(context, "appbox_evt_app_version", appVerCode);
                AppboxPrefsStore.putString(context, "appbox_app_version_name", appVerName);
                list.add(new AppboxEventItem("appVer", String.valueOf(appVerCode)));
                list.add(new AppboxEventItem("appVerName", appVerName));
            }

            // A null stored value counts as unchanged; a change in either model or vendor saves
            // and reports both.
            if ((prevModel != null && !prevModel.equals(Build.MODEL)) || (prevDevice != null && !prevDevice.equals(Build.MANUFACTURER))) {
                // 端末情報の変更
                String device = Build.MANUFACTURER;
                AppboxPrefsStore.putString(context, "appbox_vender", device);
                String model = Build.MODEL;
                AppboxPrefsStore.putString(context, "appbox_model", model);
                list.add(new AppboxEventItem("model", model));
                list.add(new AppboxEventItem("vendor", device));
            }

            // Same null rule as above; only the new release string is reported and saved.
            if (osVersion != null && !osVersion.equals(Build.VERSION.RELEASE)) {
                // OS バージョンの変更
                String os = Build.VERSION.RELEASE;
                EventListHelper.addEventItem("osVer", os, list);
                AppboxPrefsStore.putString(context, "appbox_os_version", os);
            }

            // Only an increase counts: stored 5 with current 6 reports sdkVer 6, while stored 6
            // with current 5 leaves the stored value alone.
            if (coreSdkVerCode < sdkInt) {
                // SDK バージョンの変更
                list.add(new AppboxEventItem("sdkVer", String.valueOf(sdkInt)));
                AppboxPrefsStore.putInt(context, "appbox_core_sdk_version", sdkInt);
            }

            // Compared with the carrier read at the top, so the empty fallback also counts as a
            // change from a stored name.
            if (prevCarrier != null && !prevCarrier.equals(carrier)) {
                // キャリア情報の変更
                EventListHelper.addEventItem("carrier", carrier, list);
                AppboxPrefsStore.putString(context, "appbox_carrier", carrier);
            }

            // No event is stored when none of the checks above found a change.
            if (list.size() > 0) {
                EventTrackingUtils.storeEvent(context, "_update.env",
                EventTrackingUtils.buildEventValueString(list), AppboxEventTypes.CORE);
            }
        }
    }

    /**
     * A non-empty APPBOX_CUSTOM_DOMAIN meta-data value wins; otherwise the APPBOX_USES_SANDBOX
     * flag, false by default, picks one of the two fixed hosts.
     */
    public static String getDomain(Context context) {
        String customDomain = AppMetaData.getMetaData(context).getString("APPBOX_CUSTOM_DOMAIN");
        if (customDomain != null && !customDomain.isEmpty()) {
            return customDomain;
        } else {
            return AppMetaData.getMetaData(context).getBoolean("APPBOX_USES_SANDBOX", false)
                    ? "sandbox.platform.example"
                    : "platform.example";
        }
    }

    /**
     * Calls a public static init(Application) on the named class; a missing class or method, or an
     * exception thrown by init, is silently ignored.
     */
    public static void initSdkModule(Application application, String classname) {
        try {
            Class<?> klass = Class.forName(classname);
            Method method = klass.getMethod("init", Application.class);
            method.invoke(null, application);
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
        }
    }

    /**
     * Same reflective pattern for the marketing module's static start(Context), doing nothing if
     * that module is absent.
     */
    public static void startMarketing(Context context) {
        try {
            Class<?> klass = Class.forName("jp.quavalor.appbox.marketing.sdk.AppboxMarketing");
            Method method = klass.getMethod("start", Context.class);
            method.invoke(null, context);
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
        }
    }
}
