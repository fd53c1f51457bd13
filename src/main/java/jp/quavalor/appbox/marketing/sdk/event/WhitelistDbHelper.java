package jp.quavalor.appbox.marketing.sdk.event;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The device whitelist WhitelistRequest stores: each name with its type, and the signal strengths
 * of coming in and going out of range.
 */
public final class WhitelistDbHelper extends SQLiteOpenHelper {
    private static WhitelistDbHelper instance;

    public static synchronized SQLiteDatabase getWritableDatabase(Context context) {
        if (instance == null) {
            instance = new WhitelistDbHelper(context.getApplicationContext());
        }
        return instance.getWritableDatabase();
    }

    private WhitelistDbHelper(Context context) {
        super(context, "appbox_whitelist.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE whitelist (name_type TEXT PRIMARY KEY, rssi INTEGER NOT NULL, rssi_out INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
