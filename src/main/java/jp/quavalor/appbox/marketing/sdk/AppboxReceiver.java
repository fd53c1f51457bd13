/*
 * Receives system broadcasts and, while the SDK manager reports it as active, maps each one to SDK
 * work. On boot it clears the stored alarm times and re-arms all scheduled alarms. Wi-Fi scan
 * results become an SDK broadcast, Bluetooth state changes are forwarded under an SDK action name,
 * and any other action is forwarded unchanged through AppUtils.
 */
package jp.quavalor.appbox.marketing.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import jp.quavalor.appbox.marketing.sdk.common.AlarmScheduler;
import jp.quavalor.appbox.marketing.sdk.common.AppUtils;
import jp.quavalor.appbox.marketing.sdk.common.PLog;
import jp.quavalor.appbox.marketing.sdk.common.PrefsStore;
import jp.quavalor.appbox.marketing.sdk.manager.AppboxManager;
import jp.quavalor.appbox.marketing.sdk.manager.ScheduleManager;
import jp.quavalor.appbox.marketing.sdk.manager.UserManager;

public final class AppboxReceiver extends BroadcastReceiver {
    public static final String ACTION_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";

    @Override
    public void onReceive(Context context, Intent intent) {
        PLog.d("<BROADCAST_DBG> [AppboxReceiver] onReceive()");

        // Guarded here because handleAction calls intent.getAction().equals(...) without checking
        // for null.
        if (intent == null || intent.getAction() == null) {
            return;
        }

        PLog.i("<BROADCAST_DBG> [AppboxReceiver] Received Broadcast: " + intent.getAction());

        // When the SDK is not active, every broadcast is dropped, including boot, so no alarms are
        // re-armed.
        if (!AppboxManager.isActive(context)) {
            return;
        }

        handleAction(context, intent);
    }

    private void handleAction(Context context, Intent intent) {
        // Boot work runs only after the SDK has been initialized. It zeroes the stored location,
        // location-request and get-info alarm times so the schedulers do not treat them as already
        // set, then sends the daily-alarm action and re-arms each alarm.
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            PLog.i("<BROADCAST_DBG> [AppboxReceiver] Received BOOT_COMPLETED");

            if (UserManager.isSdkInitialized(context)) {
                PrefsStore.setLocationAlarmTime(context, 0L);
                PrefsStore.setLocationRequestTime(context, 0L);
                PrefsStore.setGetInfoAlarmTime(context, 0L);

                AppUtils.sendActionBroadcast(context, "jp.quavalor.appbox.marketing.sdk.action.DAILY_ALARM");

                ScheduleManager.setupGetInfoAlarm(context);
                ScheduleManager.setupSendAlarm(context);
                ScheduleManager.setupDailyAlarm(context);
                ScheduleManager.setupLocationAlarm(context);
                ScheduleManager.setupBluetoothAlarm(context);
                // The completion check fires 60000 ms (one minute) after boot, measured on the
                // elapsed-realtime clock, which counts time since boot.
                long trigger = SystemClock.elapsedRealtime() + 60000L;
                AlarmScheduler.setNextAlarm(context, trigger, "jp.quavalor.appbox.marketing.sdk.intent.COMPLETE_CHECK");
                ScheduleManager.setupCompleteCheckAlarm(context);
            }

        } else if (intent.getAction().equals("android.net.wifi.SCAN_RESULTS")) {
            PLog.i("<BROADCAST_DBG> [AppboxReceiver] Received WiFi SCAN_RESULTS");
            AppUtils.sendActionBroadcast(context, "jp.quavalor.appbox.marketing.sdk.action.WIFI_SCAN_RESULTS");
        } else if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            PLog.i("<BROADCAST_DBG> [AppboxReceiver] Received Device Bluetooth STATE_CHANGED");

            // The same intent, with its extras, is forwarded under the SDK's own action name, so
            // the receiving code can tell it apart from the raw system broadcast.
            intent.setAction("jp.quavalor.appbox.marketing.sdk.action.ACTION_BLUETOOTH_STATE_CHANGED");
            AppUtils.forwardIntent(context, intent);
        } else {
            PLog.i("[AppboxReceiver] Received Other Intent Action! " + intent.getAction());
            AppUtils.forwardIntent(context, intent);
        }

    }

}
