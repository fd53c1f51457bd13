/*
 * Each setup method arms one group of alarms through AlarmScheduler. The scan-related alarms
 * depend on the Wi-Fi or Bluetooth feature flags, and the rest are armed unconditionally.
 */
package jp.quavalor.appbox.marketing.sdk.manager;

import android.content.Context;

import jp.quavalor.appbox.marketing.sdk.common.AlarmScheduler;
import jp.quavalor.appbox.marketing.sdk.common.FeatureFlags;

/**
 * Arms the alarms again after a reboot, which clears them.
 */
public final class ScheduleManager {
    /** The server fetches: trigger list, whitelist, user status and update checks. */
    public static void setupGetInfoAlarm(Context context) {
        // The trigger list and the whitelist serve only the scans, so both are skipped when
        // neither scan is used.
        if (FeatureFlags.usesWifi(context) || FeatureFlags.usesBluetooth(context)) {
            AlarmScheduler.scheduleTriggerListAlarm(context);
            AlarmScheduler.scheduleWhitelistAlarm(context);
        }
        AlarmScheduler.scheduleCheckUserStatusAlarm(context);
        AlarmScheduler.scheduleCheckUpdateStatusAlarm(context);
    }

    public static void setupSendAlarm(Context context) {
        AlarmScheduler.scheduleEventSendAlarm(context);
    }

    public static void setupDailyAlarm(Context context) {
        AlarmScheduler.scheduleDailyAlarm(context);
    }

    public static void setupLocationAlarm(Context context) {
        AlarmScheduler.scheduleLocationAlarm(context);
        // The location alarm is always armed, and the Wi-Fi scan alarm is added only under the
        // Wi-Fi flag.
        if (FeatureFlags.usesWifi(context)) {
            AlarmScheduler.scheduleWifiScanAlarm(context);
        }
    }

    public static void setupBluetoothAlarm(Context context) {
        // Without the Bluetooth flag nothing is armed here.
        if (FeatureFlags.usesBluetooth(context)) {
            AlarmScheduler.scheduleBluetoothScanAlarm(context);
        }
    }

    public static void setupCompleteCheckAlarm(Context context) {
        AlarmScheduler.scheduleCheckAlarmStatusAlarm(context);
    }

    private ScheduleManager() {
    }
}
