/*
 * Lazily opens a single shared SQLite database for the device trigger tables and the report
 * bookkeeping, built from the application context the first time getDatabase is called.
 */
package jp.quavalor.appbox.marketing.sdk.device;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The trigger list (the wifi and ibeacon tables, filled by TriggerListRequest) and what the
 * server answered to reports (sent, and do_not_retry with its period, from TriggerReportRequest).
 */
public final class DeviceDatabaseHelper extends SQLiteOpenHelper {
    private static DeviceDatabaseHelper instance;

    /**
     * Synchronized so that concurrent first callers create only one helper.
     */
    public static synchronized SQLiteDatabase getDatabase(Context context) {
        if (instance == null) {
            instance = new DeviceDatabaseHelper(context.getApplicationContext());
        }
        return instance.getWritableDatabase();
    }

    private DeviceDatabaseHelper(Context context) {
        super(context, "appbox_device.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE wifi (info_id INTEGER NOT NULL, essid TEXT, bssid TEXT, rssi INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE ibeacon (info_id INTEGER NOT NULL, uuid TEXT NOT NULL, major TEXT, minor TEXT, rssi INTEGER NOT NULL)");
        // sent and do_not_retry are keyed by info_id, so each holds at most one row per trigger.
        db.execSQL("CREATE TABLE sent (info_id INTEGER PRIMARY KEY)");
        db.execSQL("CREATE TABLE do_not_retry (info_id INTEGER PRIMARY KEY, start INTEGER NOT NULL, end INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
