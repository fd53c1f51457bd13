/*
 * Inserts rows into one table, throwing on the first failed insert. Two or more rows outside an
 * open transaction get their own transaction, so one failure rolls back the whole batch; otherwise
 * each row is inserted directly, under any caller's transaction.
 */
package jp.quavalor.appbox.marketing.sdk.common;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public final class DbInsertHelper {
    public static void insertAll(SQLiteDatabase db, String tableName, List<ContentValues> valuesList) {
        if(db.inTransaction() || valuesList.size() <= 1) {
            for (ContentValues value : valuesList) {
                db.insertOrThrow(tableName, null, value);
            }
        }else{
            db.beginTransaction();
            try {
                for (ContentValues value : valuesList) {
                    db.insertOrThrow(tableName, null, value);
                }
                db.setTransactionSuccessful();
            }finally{
                db.endTransaction();
            }
        }
    }
}
