package jp.quavalor.appbox.marketing.sdk.device;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import jp.quavalor.appbox.marketing.sdk.common.AppUtils;
import jp.quavalor.appbox.marketing.sdk.common.FeatureFlags;
import jp.quavalor.appbox.marketing.sdk.common.PLog;
import jp.quavalor.appbox.marketing.sdk.net.TriggerListRequest;
import jp.quavalor.appbox.marketing.sdk.net.TriggerReportRequest;

import org.json.JSONException;

/**
 * Location monitoring, the trigger list, and the reports of the trigger devices the scans find.
 */
public final class DeviceManager {
    public static void initialize(Context context) {
        removeExpiredRetryLimits(context);
    }

    public static void onDailyAlarm(Context context) {
        removeExpiredRetryLimits(context);
    }

    /** Uploads the position now; the location alarm then repeats it. */
    public static void startLocationMonitoring(Context context) {
        AppUtils.sendAction(context, "jp.quavalor.appbox.marketing.sdk.intent.LOCATION_ALARM");
    }

    /** After a feature was turned on: fetches the trigger list and the whitelist again. */
    public static void refreshDevice(Context context) {
        AppUtils.sendAction(context, "jp.quavalor.appbox.marketing.sdk.action.TRIGGER_LIST");
        AppUtils.sendAction(context, "jp.quavalor.appbox.marketing.sdk.action.WHITELIST");
    }

    public static void updateTriggerList(Context context) {
        if (!FeatureFlags.usesWifi(context) && !FeatureFlags.usesBluetooth(context)) {
            return;
        }
        try {
            new TriggerListRequest(context).syncExecute();
        } catch (IOException e) {
            PLog.e(e);
        }
    }

    /**
     * Reports the triggers (by info id) whose devices were found, but for those the server said
     * were sent or not to retry yet.
     */
    static void reportDevices(Context context, HashMap<Long, NearbyDevice> devices) {
        SQLiteDatabase db = DeviceDatabaseHelper.getDatabase(context);
        String now = String.valueOf(System.currentTimeMillis());
        for (Iterator<Long> it = devices.keySet().iterator(); it.hasNext(); ) {
            String infoId = String.valueOf(it.next());
            try (Cursor cursor = db.rawQuery("SELECT info_id FROM sent WHERE info_id = ? UNION "
                    + "SELECT info_id FROM do_not_retry WHERE info_id = ? AND start <= ? AND ? < end", new String[]{infoId, infoId, now, now})) {
                if (cursor.getCount() > 0) {
                    it.remove();
                }
            }
        }
        if (devices.isEmpty()) {
            return;
        }
        try {
            new TriggerReportRequest(context, devices).syncExecute();
        } catch (IOException | JSONException e) {
            PLog.e(e);
        }
    }

    private static void removeExpiredRetryLimits(Context context) {
        DeviceDatabaseHelper.getDatabase(context).delete("do_not_retry", "end <= ?", new String[]{String.valueOf(System.currentTimeMillis())});
    }

    private DeviceManager() {
    }
}
