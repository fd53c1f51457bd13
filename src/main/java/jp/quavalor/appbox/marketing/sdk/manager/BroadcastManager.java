/*
 * Builds one intent filter from the feature flags and registers a new AppboxReceiver on the
 * application context. The Wi-Fi scan-results and Bluetooth adapter-state actions are added only
 * when their features are enabled. The install-referrer action is always added, so the filter is
 * never empty. Each call registers another receiver instance.
 */
package jp.quavalor.appbox.marketing.sdk.manager;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import jp.quavalor.appbox.marketing.sdk.AppboxReceiver;
import jp.quavalor.appbox.marketing.sdk.common.FeatureFlags;
import jp.quavalor.appbox.marketing.sdk.common.PLog;

public class BroadcastManager
{
    public static void registerReceiver(Application application)
    {
        PLog.d("<BROADCAST_DBG> [AppboxBroadcastManager] onCreate()");
        IntentFilter intentFilter = new IntentFilter();
        if (FeatureFlags.usesWifi(application))
        {
            PLog.i("<BROADCAST_DBG> [AppboxBroadcastManager] Add filter: android.net.wifi.SCAN_RESULTS");
            intentFilter.addAction("android.net.wifi.SCAN_RESULTS");
        }
        if (FeatureFlags.usesBluetooth(application))
        {
            PLog.i("<BROADCAST_DBG> [AppboxBroadcastManager] Add filter: android.bluetooth.adapter.action.STATE_CHANGED");
            intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        }
        PLog.i("<BROADCAST_DBG> [AppboxBroadcastManager] Add filter: com.android.vending.INSTALL_REFERRER");
        intentFilter.addAction("com.android.vending.INSTALL_REFERRER");

        AppboxReceiver receiver = new AppboxReceiver();

        // From API 33, RECEIVER_NOT_EXPORTED keeps broadcasts sent by other apps from reaching
        // this receiver, while system broadcasts still arrive. Older versions use the two-argument
        // overload, which has no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            application.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            application.registerReceiver(receiver, intentFilter);
        }
        PLog.i("<BROADCAST_DBG> [AppboxBroadcastManager] Register receiver.");
    }
}
