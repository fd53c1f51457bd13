/*
 * Stores tracked events in a local SQLite table named events and deletes them again, through one
 * shared helper created lazily. insertEvent and deleteEvents both build the shared instance under
 * a class lock on first use, then work on its writable database. Each reports success as a
 * boolean, logging any exception and returning false. The schema is created in onCreate at version
 * 2, and onUpgrade drops a fixed list of tb_ tables before running onCreate again.
 */
package jp.quavalor.appbox.core.sdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public final class EventDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Built by whichever of insertEvent or deleteEvents runs first; later calls reuse it, and the
     * Context they pass is not used to construct anything.
     */
    public static EventDatabaseHelper instance;

    public static boolean insertEvent(Context context, String name, String value, long timestamp) {
        EventDatabaseHelper helper;

        // The lock covers only the null check and construction, so two threads cannot each build a
        // helper; the database work below runs outside it.
        synchronized (EventDatabaseHelper.class) {
            if (instance == null) {
                instance = new EventDatabaseHelper(context);
            }
            helper = instance;
        }

        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        boolean result;
        try {
            // A null value leaves the value column out of the row, so the column's DEFAULT ''
            // applies.
            if (value == null) {
                values.put("name", name);
            } else {
                values.put("name", name);
                values.put("value", value);
            }
            values.put("timestamp", timestamp);
            // insertOrThrow raises on failure (for example a null name against NOT NULL), and the
            // catch below turns that into false.
            db.insertOrThrow("events", null, values);
            result = true;
        } catch (Exception e) {
            Log.e("appbox", e.getLocalizedMessage());
            result = false;
        }
        return result;
    }

    public static boolean deleteEvents(Context context, String ids) {
        EventDatabaseHelper helper;
        synchronized (EventDatabaseHelper.class) {
            if (instance == null) {
                instance = new EventDatabaseHelper(context);
            }
            helper = instance;
        }
        boolean result;
        SQLiteDatabase db = helper.getWritableDatabase();

        try {
            // ids is placed as-is inside the IN clause, so "3,7,9" deletes rows 3, 7 and 9; null
            // deletes every row in the table.
            if (ids != null) {
                db.delete("events", "id IN (" + ids + ")", null);
            } else {
                db.delete("events", null, null);
            }
            result = true;
        } catch (Exception e) {
            Log.e("appbox", e.getLocalizedMessage());
            result = false;
        }
        return result;
    }

    public EventDatabaseHelper(Context context) {
        // Database file appbox_common.db at schema version 2; opening it with a higher stored
        // version check runs onUpgrade.
        super(context, "appbox_common.db", null, 2);
    }

    /**
     * Each drop uses IF EXISTS, so missing tables are skipped; an exception stops the remaining
     * drops and is only logged.
     */
    public static void dropTables(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE IF EXISTS tb_ssids");
            db.execSQL("DROP TABLE IF EXISTS tb_periods");
            db.execSQL("DROP TABLE IF EXISTS tb_sendInfo");
            db.execSQL("DROP TABLE IF EXISTS tb_retryInfo");
            db.execSQL("DROP TABLE IF EXISTS tb_wifiIn");
        } catch (Exception e) {
            Log.e("appbox", e.getLocalizedMessage());
        }
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // id autoincrements so deleteEvents can address rows by id, and timestamp gets its own
        // index for lookups by time.
        db.execSQL("create table if not exists events (id integer PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,value TEXT DEFAULT '',timestamp integer NOT NULL);");
        db.execSQL("CREATE INDEX events_timestamp_index ON events (timestamp);");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropTables(db);
        onCreate(db);
    }
}
