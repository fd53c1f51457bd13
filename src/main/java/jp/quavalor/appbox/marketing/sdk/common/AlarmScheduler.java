/*
 * Arms the SDK's periodic work as AlarmManager alarms that broadcast to AppboxReceiver, one
 * PendingIntent per action string. Device-side tasks use setRepeatingAlarm, which keeps each next
 * time on a fixed grid of interval steps remembered in lastAlarmTimes; server-facing tasks use
 * setJitteredAlarm, which places the alarm at a per-user offset inside each interval. Both end in
 * setNextAlarm, which takes times in the elapsedRealtime base. set, setExact and their idle
 * variants are one-shot, so nothing here repeats by itself; cancelAlarms clears the listed actions
 * and their remembered times.
 */
package jp.quavalor.appbox.marketing.sdk.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.concurrent.ConcurrentHashMap;

import jp.quavalor.appbox.core.sdk.AppboxCore;
import jp.quavalor.appbox.marketing.sdk.AppboxReceiver;
import jp.quavalor.appbox.marketing.sdk.device.BluetoothScanner;
import jp.quavalor.appbox.marketing.sdk.device.DeviceStatus;
import jp.quavalor.appbox.marketing.sdk.manager.ScheduleManager;

public final class AlarmScheduler {
    /**
     * Last armed time per action, in elapsedRealtime milliseconds; it lives only in this process,
     * so after a restart the grid starts again from zero.
     */
    private static ConcurrentHashMap<String, Long> lastAlarmTimes = new ConcurrentHashMap<String, Long>();

    // User ID末尾7桁(hex)とInterval時間から現在時刻以降の指定の時間を算出
    // - 限りなく同時刻起動は避けられる
    private static long computeJitteredTime(Context context, long interval) {
        long targetTime = -1;

        var userId = AppboxCore.getUserId(context);

        if (userId != null) {
            var length = userId.length();

            if (length >= 7) {
                var hashHex = userId.substring(length-7);

                try {
                    // Seven hex digits give 0 to 0x0fffffff, so the result lies in 0..interval.
                    // Example: "8000000" is 134217728, and with DAY (86400000) gives
                    // 134217728*86400000/268435455, about 43200000, twelve hours into the cycle.
                    // The product stays far below Long.MAX_VALUE. A non-hex suffix throws, is
                    // caught, and leaves -1.
                    targetTime = Long.parseLong(hashHex, 16) * interval / 0x0fffffff;
                } catch (NumberFormatException e) {
                    PLog.e(e);
                }
            }
        }

        // Also reached when the suffix parses to a negative number, since Long.parseLong accepts a
        // leading minus sign.
        if (targetTime < 0) {
            // ユーザーIDから算出できない場合は乱数で決定
            targetTime = (long) (Math.random() * (interval));
        }


        // Position of the wall clock inside the current interval; with DAY this counts from
        // midnight UTC and with HOUR from the top of the hour, so a user's offset recurs at the
        // same clock time. An interval of zero throws ArithmeticException here.
        var current = (System.currentTimeMillis())%interval;
        var adjust = targetTime - current;

        // すでに過ぎ去っていたら 次のintervalに制御
        if(targetTime <= current) {
            adjust = adjust + interval;
        }

        // The delay is moved onto the elapsedRealtime base because every alarm here is
        // ELAPSED_REALTIME_WAKEUP.
        targetTime = adjust + SystemClock.elapsedRealtime();

        return targetTime;
    }

    public static void setRepeatingAlarm(Context context, long interval, String action) {
        long lastTime = 0;

        if (lastAlarmTimes.containsKey(action)) {
            lastTime = lastAlarmTimes.get(action);
        }

        Long nowTime = SystemClock.elapsedRealtime();
        // A stored time still in the future is reused as is, so calling this again for an armed
        // action re-arms the same moment instead of pushing it back.
        if (lastTime < nowTime) {
            // 前回実行ポイントから次回のポイントを算出
            nowTime = (nowTime - lastTime) / interval + 1;
            lastTime = lastTime + nowTime * interval;
        }

        setNextAlarm(context, lastTime, action);
        // Stored after arming, so the next call steps forward from this alarm rather than from
        // now.
        lastAlarmTimes.put(action, lastTime);
    }

    public static void cancelAlarm(Context context, String action) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // AlarmManager matches the PendingIntent by component and action, so this removes the
        // alarm that setNextAlarm set for that action.
        alarmManager.cancel(createAlarmIntent(context, action));
        PLog.i("<ALARM> Alarm Cancelled: action=" + action);
    }

    /**
     * Used only for the debug print: a target 60000 ms past elapsedRealtime becomes
     * currentTimeMillis() plus 60000.
     */
    private static long toWallClockTime(Context context, long targetTime) {
        // elapsedRealtime基準の時刻を現在時刻基準に変換
        Long deltaTime = targetTime - SystemClock.elapsedRealtime();
        deltaTime = deltaTime + System.currentTimeMillis();
        return deltaTime;
    }

    private static PendingIntent createAlarmIntent(Context context, String action) {
        Intent intent = new Intent(context, AppboxReceiver.class);
        intent.setAction(action);
        // Request code 0 is shared by every action; the actions differ, so each still has its own
        // PendingIntent, and arming an action again replaces its earlier alarm.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    public static void setNextAlarm(Context context, long nextTime, String action) {
        if (PLog.isDebugSdk()) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            PLog.i("<ALARM> NextAlarm Set: action=" + action + " " + formatter.format(toWallClockTime(context, nextTime)));
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // 正確なアラームが許可されていない場合は不正確なアラームを使用
        PendingIntent operation = createAlarmIntent(context, action);
        // Exact alarms are used whenever allowed; without the permission the alarm may be
        // delivered late but still fires while the device is idle.
        if (AppUtils.requiresExactAlarmPermission(context) && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextTime, operation);
        } else if (AppUtils.isMarshmallowOrLater()) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextTime, operation);
        } else {
            // Path for releases before Marshmallow, where the AllowWhileIdle variants do not
            // exist.
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextTime, operation);
        }
    }

    public static void setJitteredAlarm(Context context, long interval, String action) {
        setNextAlarm(context, computeJitteredTime(context, interval), action);
    }

    private static final String ACTION = "jp.quavalor.appbox.marketing.sdk.action.";
    private static final long HOUR = AlarmManager.INTERVAL_HOUR;
    private static final long DAY = AlarmManager.INTERVAL_DAY;

    // The periodic work. Device scans follow their own intervals; the server fetches are
    // jittered by user id so that users do not all call at once.

    public static void scheduleLocationAlarm(Context context) {
        if (DeviceStatus.isLocationEnabled(context)) {
            // The location alarm uses the "intent." prefix rather than ACTION and is armed only
            // while location is enabled; cancelAlarms lists it by this full string.
            setRepeatingAlarm(context, PrefsStore.getLocationIntervalMillis(context), "jp.quavalor.appbox.marketing.sdk.intent.LOCATION_ALARM");
        }
    }

    public static void scheduleWifiScanAlarm(Context context) {
        // Wi-Fi scans share the location interval.
        setRepeatingAlarm(context, PrefsStore.getLocationIntervalMillis(context), ACTION + "WIFI_SCAN");
    }

    public static void scheduleBluetoothScanAlarm(Context context) {
        setRepeatingAlarm(context, BluetoothScanner.getScanInterval(context), ACTION + "BLUETOOTH_SCAN");
    }

    public static void scheduleDailyAlarm(Context context) {
        setRepeatingAlarm(context, DAY, ACTION + "DAILY_ALARM");
    }

    public static void scheduleCheckAlarmStatusAlarm(Context context) {
        setRepeatingAlarm(context, HOUR, ACTION + "ACTION_CHECK_ALARM_STATAUS");
    }

    public static void scheduleTriggerListAlarm(Context context) {
        setJitteredAlarm(context, DAY, ACTION + "TRIGGER_LIST");
    }

    public static void scheduleWhitelistAlarm(Context context) {
        setJitteredAlarm(context, DAY, ACTION + "WHITELIST");
    }

    public static void scheduleEventSendAlarm(Context context) {
        setJitteredAlarm(context, HOUR, ACTION + "EVENT_SEND");
    }

    public static void scheduleCheckUserStatusAlarm(Context context) {
        setJitteredAlarm(context, DAY, ACTION + "CHECK_USER_STATUS");
    }

    public static void scheduleCheckUpdateStatusAlarm(Context context) {
        setJitteredAlarm(context, DAY, ACTION + "CHECK_UPDATE_STATUS");
    }

    /** Sends the changed SDK version again in five minutes. */
    public static void scheduleSdkVersionChangedRetry(Context context) {
        // One-shot alarm, neither gridded nor jittered, and absent from the list in cancelAlarms.
        setNextAlarm(context, SystemClock.elapsedRealtime() + 5 * 60 * 1000L, ACTION + "ACTION_SEND_SDK_VERSION_CHANGED");
    }

    /**
     * Arms every periodic alarm of the features in use; each one re-arms itself when it fires.
     */
    public static void startAlarms(Context context) {
        ScheduleManager.setupGetInfoAlarm(context);
        ScheduleManager.setupSendAlarm(context);
        ScheduleManager.setupDailyAlarm(context);
        ScheduleManager.setupLocationAlarm(context);
        ScheduleManager.setupBluetoothAlarm(context);
        ScheduleManager.setupCompleteCheckAlarm(context);
    }

    /** The hourly check: alarms lost (to a force stop, say) are armed again. */
    public static void checkAlarmStatus(Context context) {
        startAlarms(context);
    }

    public static void cancelAlarms(Context context) {
        // An action scheduled elsewhere must appear here to be cancelled and to have its
        // remembered grid time dropped.
        String[] actions = {"jp.quavalor.appbox.marketing.sdk.intent.LOCATION_ALARM", ACTION + "WIFI_SCAN", ACTION + "BLUETOOTH_SCAN",
                ACTION + "DAILY_ALARM", ACTION + "ACTION_CHECK_ALARM_STATAUS", ACTION + "TRIGGER_LIST", ACTION + "WHITELIST",
                ACTION + "EVENT_SEND", ACTION + "CHECK_USER_STATUS", ACTION + "CHECK_UPDATE_STATUS"};
        for (String action : actions) {
            cancelAlarm(context, action);
            lastAlarmTimes.remove(action);
        }
    }
}
