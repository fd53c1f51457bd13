/*
 * Lazily opens a single shared SQLite database holding the event-action conditions, their active
 * periods, and how often each condition's message was shown, built from the application context on
 * the first getWritableDatabase call.
 */
package jp.quavalor.appbox.marketing.sdk.event;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The event-action conditions EventConditionRequest stores (condition, condition_period) and how
 * often each one's message was shown (condition_count: in all, and on count_day).
 */
public final class EventDbHelper extends SQLiteOpenHelper {
    private static EventDbHelper instance;

    public static synchronized SQLiteDatabase getWritableDatabase(Context context) {
        if (instance == null) {
            instance = new EventDbHelper(context.getApplicationContext());
        }
        return instance.getWritableDatabase();
    }

    private EventDbHelper(Context context) {
        super(context, "appbox_event.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // checkCondition searches event_name for the event's name wrapped in double quotes, so
        // this column can hold several names.
        db.execSQL("CREATE TABLE condition (condition_id INTEGER PRIMARY KEY, max_total_count INTEGER NOT NULL, "
                + "max_total_count_per_day INTEGER NOT NULL, category TEXT, target TEXT, is_active INTEGER NOT NULL, event_name TEXT NOT NULL)");
        // A condition can have several periods; there is no key, and checkCondition only needs one
        // period that contains the current time.
        db.execSQL("CREATE TABLE condition_period (condition_id INTEGER NOT NULL, start_time INTEGER NOT NULL, end_time INTEGER NOT NULL)");
        // count_day holds the yyyy-MM-dd string from EventManager.today, and the zero defaults let
        // the first increment work on a new row.
        db.execSQL("CREATE TABLE condition_count (condition_id INTEGER PRIMARY KEY, total_count INTEGER NOT NULL DEFAULT 0, "
                + "day_count INTEGER NOT NULL DEFAULT 0, count_day TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
