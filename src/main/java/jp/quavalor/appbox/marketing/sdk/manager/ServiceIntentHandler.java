/*
 * Dispatches background work by matching an intent's action string against a fixed set of actions,
 * each handled by a short call into the SDK's managers. The dispatch holds a single shared partial
 * wake lock, taken after the privacy check and released in a finally block. In WorkManager mode
 * the lock is not touched at all. Alarm-driven actions reschedule their own alarm before doing the
 * work, so the next run stays scheduled even if the work throws. An unrecognized action matches no
 * branch, and only the log and the wake lock cycle happen.
 */
package jp.quavalor.appbox.marketing.sdk.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.Toast;

import jp.quavalor.appbox.core.sdk.AppboxCore;
import jp.quavalor.appbox.core.sdk.AppboxCoreUtil;
import jp.quavalor.appbox.core.sdk.tracking.AppboxTrackEventMarketing;
import jp.quavalor.appbox.marketing.sdk.AppboxService;
import jp.quavalor.appbox.marketing.sdk.common.AlarmScheduler;
import jp.quavalor.appbox.marketing.sdk.common.AppUtils;
import jp.quavalor.appbox.marketing.sdk.common.AppboxCallbackDispatcher;
import jp.quavalor.appbox.marketing.sdk.common.PLog;
import jp.quavalor.appbox.marketing.sdk.device.BluetoothScanner;
import jp.quavalor.appbox.marketing.sdk.device.DeviceManager;
import jp.quavalor.appbox.marketing.sdk.device.DeviceStatus;
import jp.quavalor.appbox.marketing.sdk.device.WifiScanner;
import jp.quavalor.appbox.marketing.sdk.event.EventManager;
import jp.quavalor.appbox.marketing.sdk.event.WhitelistManager;

public final class ServiceIntentHandler
{
    /**
     * Synchronizes on the AppboxService class object, so any code that locks AppboxService.class
     * shares this monitor.
     */
    private static final Object lock = AppboxService.class;
    /**
     * Created lazily once and reused for every intent, never reset to null. PowerManager wake
     * locks are reference counted by default, so each acquire needs a matching release.
     */
    private static PowerManager.WakeLock wakeLock;

    private static void acquireWakeLock(Context context)
    {
        // No wake lock is taken in this mode
        if (AppUtils.usesWorkManager()) {
            return;
        }
        synchronized (lock)
        {
            if (wakeLock == null)
            {
                wakeLock = ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AppboxService");
            }
        }
        // Acquired without a timeout, so only releaseWakeLock ends it. handleIntent guarantees
        // that call through its finally block.
        wakeLock.acquire();
    }

    /**
     * The work log is written first, even for privacy-denied calls. Those calls return before the
     * wake lock is taken, so nothing needs releasing. The intent must carry an action. A null
     * action throws at the first equals, but that happens inside the try, so the lock is still
     * released.
     */
    public static void handleIntent(Context context, Intent intent)
    {
        PLog.WorkLog.writeWorkManagerLog(context, intent);
        if (AppboxCore.checkPrivacyControlDenied(context))
        {
            return;
        }
        acquireWakeLock(context);
        try
        {
             if (intent.getAction().equals("jp.quavalor.appbox.marketing.sdk.intent.COMPLETE_CHECK"))
             {
                 handleCompleteCheck(context);
             }
             else if (intent.getAction().equals("jp.quavalor.appbox.marketing.sdk.intent.START_ACTIVITY"))
             {
                 startActivityFromIntent(context, intent);
             }
             else if (intent.getAction().equals("jp.quavalor.appbox.marketing.sdk.intent.LOCATION_ALARM"))
             {
                 PLog.i("<ALARM> Alarm Fire: jp.quavalor.appbox.marketing.sdk.intent.LOCATION_ALARM");
                 AlarmScheduler.scheduleLocationAlarm(context);
                 DeviceStatus.updateLocation(context);
             }
             else if (intent.getAction().equals("jp.quavalor.appbox.marketing.sdk.action.REGISTER_GCM_TOKEN"))
             {
                 UserManager.registerFcmToken(context);
             }
             else if (intent.getAction().equals("jp.quavalor.appbox.marketing.sdk.intent.TOAST"))
             {
                 showToast(context, intent);
             }
             else if (intent.getAction().equals("jp.quavalor.appbox.marketing.sdk.action.WIFI_SCAN"))
             {
                 PLog.i("<ALARM> Alarm Fire: jp.quavalor.appbox.marketing.sdk.action.WIFI_SCAN");
                 AlarmScheduler.scheduleWifiScanAlarm(context);
                 WifiScanner.startScan(context);
             }
             else if (intent.getAction().equals("jp.quavalor.appbox.marketing.sdk.action.WIFI_SCAN_RESULTS"))
             {
                 WifiScanner.onScanResults(context);
             }
             else if (intent.getAction().equals("jp.quavalor.appbox.marketing.sdk.action.DAILY_ALARM"))
             {
                 PLog.i("<ALARM> Alarm Fire: jp.quavalor.appbox.marketing.sdk.action.DAILY_ALARM");
                 AlarmScheduler.scheduleDailyAlarm(context);
                 AppboxManager.onDailyAlarm(context);
             }
             else if (intent.getAction().equals("jp.quavalor.appbox.marketing.sdk.action.TRIGGER_LIST"))
             {
                 PLog.i("<ALARM> Alarm Fire: jp.quavalor.appbox.marketing.sdk.action.TRIGGER_LIST");
                 // After refreshing the trigger list, this branch also re-arms the Bluetooth scan
                 // alarm, so each refresh schedules a new scan.
                 AlarmScheduler.scheduleTriggerListAlarm(context);
                 DeviceManager.updateTriggerList(context);
                 AlarmScheduler.scheduleBluetoothScanAlarm(context);
             }
             else if (intent.getAction().equals("jp.quavalor.appbox.marketing.sdk.action.BLUETOOTH_SCAN"))
             {
                 PLog.i("<ALARM> Alarm Fire: jp.quavalor.appbox.marketing.sdk.action.BLUETOOTH_SCAN");
                 AlarmScheduler.scheduleBluetoothScanAlarm(context);
                 BluetoothScanner.startScan(context);
             }
             else if (intent.getAction().equals("jp.quavalor.appbox.marketing.sdk.action.WHITELIST"))
             {
                 PLog.i("<ALARM> Alarm Fire: jp.quavalor.appbox.marketing.sdk.action.WHITELIST");
                 AlarmScheduler.scheduleWhitelistAlarm(context);
                 WhitelistManager.updateWhitelist(context);
             }
             else if (intent.getAction().equals("jp.quavalor.appbox.marketing.sdk.action.EVENT_SEND"))
             {
                 PLog.i("<ALARM> Alarm Fire: jp.quavalor.appbox.marketing.sdk.action.EVENT_SEND");
                 AlarmScheduler.scheduleEventSendAlarm(context);
                 AppboxCoreUtil.sendAsyncTrackedEvents(context, "alarm");
             }
             else if (intent.getAction().equals("jp.quavalor.appbox.marketing.sdk.action.CHECK_USER_STATUS"))
             {
                 PLog.i("<ALARM> Alarm Fire: jp.quavalor.appbox.marketing.sdk.action.CHECK_USER_STATUS");
                 AlarmScheduler.scheduleCheckUserStatusAlarm(context);
                 UserManager.onCheckUserStatus(context);
             }
             else if (intent.getAction().equals("jp.quavalor.appbox.marketing.sdk.action.SEND_USER_STATUS"))
             {
                 UserManager.sendUserStatus(context);
             }
             else if (intent.getAction().equals("jp.quavalor.appbox.marketing.sdk.action.GET_TIME_STAMP"))
             {
                 AppboxManager.syncTimeStamp(context);
             }
             else if (intent.getAction().equals("jp.quavalor.appbox.marketing.sdk.action.ACTION_SEND_SDK_VERSION_CHANGED"))
             {
                 // Requested by AppboxManager.checkStatus. On failure, onSendApiVersionChanged
                 // schedules its own retry alarm, so nothing else is needed here.
                 AppboxManager.onSendApiVersionChanged(context);
             }
             else if (intent.getAction().equals("jp.quavalor.appbox.marketing.sdk.action.ACTION_BLUETOOTH_STATE_CHANGED"))
             {
                 BluetoothScanner.onStateChanged(context, intent);
             }
             else if (intent.getAction().equals("jp.quavalor.appbox.marketing.sdk.action.ACTION_CHECK_ALARM_STATAUS"))
             {
                 PLog.i("<ALARM> Alarm Fire: jp.quavalor.appbox.marketing.sdk.action.ACTION_CHECK_ALARM_STATAUS");
                 AlarmScheduler.scheduleCheckAlarmStatusAlarm(context);
                 AlarmScheduler.checkAlarmStatus(context);
             }
             else if (intent.getAction().equals("jp.quavalor.appbox.marketing.sdk.action.CHECK_UPDATE_STATUS"))
             {
                 PLog.i("<ALARM> Alarm Fire: jp.quavalor.appbox.marketing.sdk.action.CHECK_UPDATE_STATUS");
                 AlarmScheduler.scheduleCheckUpdateStatusAlarm(context);
                 UserManager.onCheckUpdateStatus(context);
             }
             else if (intent.getAction().equals("jp.quavalor.appbox.marketing.sdk.action.UPDATE_CONDITION"))
             {
                 EventManager.updateConditions(context);
             }
             else if (intent.getAction().equals("jp.quavalor.appbox.marketing.sdk.action.CHECK_CONDITION"))
             {
                 EventManager.checkCondition(context, intent);
             }
         } finally
         {
            releaseWakeLock(context);
        }
    }

    /**
     * Runs the full startAppbox sequence with this context. Unless that context is an Activity,
     * the sequence doesn't mark the SDK active.
     */
    private static void handleCompleteCheck(Context context)
    {
        AppboxManager.startAppbox(context);
    }

    /**
     * Both the "activity" and "payload" extras must be Intents. instanceof also rejects null, so a
     * missing extra logs an error and returns before anything starts.
     */
    private static void startActivityFromIntent(Context context, Intent intent)
    {
        if (!(intent.getParcelableExtra("activity") instanceof Intent))
        {
            PLog.e("Activity intent is null or not an instance of Intent");
            return;
        }

        Intent activityIntent = intent.getParcelableExtra("activity");
        if (!(intent.getParcelableExtra("payload") instanceof Intent))
        {
            PLog.e("Payload intent is null or not an instance of Intent.");
            return;
        }

        // The activity starts only when the tap callback returns true. FLAG_ACTIVITY_NEW_TASK is
        // added because startActivity from a non-Activity context requires it.
        if (AppboxCallbackDispatcher.notifyInfoTapAction(context, activityIntent, intent.getParcelableExtra("payload")))
        {
                  activityIntent.setFlags(activityIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
                  context.startActivity(activityIntent);
        }
        // Push-open tracking runs whether or not the activity was started. It requires a non-empty
        // "id" extra on the activity intent, and a missing "pattern_id" is passed along as null.
        if (TextUtils.isEmpty(activityIntent.getStringExtra("id")))
        {
            PLog.d("Intent extra values is invalid . (message id)");
            return;
        }
        else
        {
            AppboxTrackEventMarketing.pushOpen(context, activityIntent.getStringExtra("id"), activityIntent.getStringExtra("pattern_id"));
            return;
        }
    }

    /**
     * Mirrors the WorkManager check in acquireWakeLock, so in that mode neither side touches the
     * lock.
     */
    private static void releaseWakeLock(Context context)
    {
        if (AppUtils.usesWorkManager()) {
            return;
        }
        synchronized (lock)
        {
            // With reference counting, concurrent handlers each release once, and the device stays
            // awake until the last of them finishes.
            if (wakeLock != null)
            {
                wakeLock.release();
            }
        }
    }

    /**
     * A Toast needs a thread with a Looper, so the work is posted to the main looper. This method
     * returns at once, and the toast later shows the "msg" extra for the long duration.
     */
    private static void showToast(final Context context, final Intent intent)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(context, intent.getStringExtra("msg"), Toast.LENGTH_LONG).show();
            }
        });
    }
}
