/*
 * Stores SDK messages in one SQLite table and serves them through a ContentProvider whose
 * authority is the host package name plus ".appboxmessage". URIs match either the whole table
 * (code 1) or one row by numeric id (code 2). insert, update and delete each notify observers of
 * the changed URI, and query registers the cursor for notifications. The static helpers at the end
 * reach the same table only through the ContentResolver and MessageUriProvider, never through the
 * helper directly, so those notifications still fire. limitMessages trims each category to the
 * configured count, and the flag helpers write the read and visible columns.
 */
package jp.quavalor.appbox.marketing.sdk;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import jp.quavalor.appbox.marketing.sdk.common.MessageUriProvider;
import jp.quavalor.appbox.marketing.sdk.common.PLog;
import jp.quavalor.appbox.marketing.sdk.manager.LimitConfig;

public final class AppboxMessageProvider extends ContentProvider {
    public static final String PROVIDER_NAME = "appboxmessage";
    public static final String MESSAGES_TABLE_NAME = "messages";

    /**
     * Creates a messages table keyed by _id, plus a descending index on sent that matches the
     * default sort order used by query. The column names are written as literals here and reused
     * as literals throughout the provider.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "appboxmessage.db";
        private static final int DATABASE_VERSION = 1;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + MESSAGES_TABLE_NAME + " ("
                    + BaseColumns._ID + " INTEGER PRIMARY KEY,"
                    + "type" + " TEXT,"
                    + "test" + " INTEGER,"
                    + "title" + " TEXT,"
                    + "content_type" + " TEXT,"
                    + "content" + " TEXT,"
                    + "url" + " TEXT,"
                    + "sent" + " INTEGER,"
                    + "category" + " TEXT,"
                    + "created" + " INTEGER,"
                    + "read" + " INTEGER,"
                    + "visible" + " INTEGER,"
                    + "pattern_id" + " INTEGER"
                    + ");");
            db.execSQL("CREATE INDEX messages_sent_index ON " + MESSAGES_TABLE_NAME
                    + " (" + "sent" + " DESC);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Static and built lazily, so the authority comes from whichever provider instance first calls
     * getUriMatcher. The method is synchronized so that two threads cannot both build it.
     */
    private static UriMatcher uriMatcher;
    private DatabaseHelper databaseHelper;

    private synchronized UriMatcher getUriMatcher() {
        if (uriMatcher == null) {
            String authority = getContext().getPackageName() + "." + PROVIDER_NAME;
            uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            uriMatcher.addURI(authority, MESSAGES_TABLE_NAME, 1);
            // The # pattern matches only numeric segments. This keeps the id that query, update
            // and delete take from path segment 1 to digits.
            uriMatcher.addURI(authority, MESSAGES_TABLE_NAME + "/#", 2);
        }
        return uriMatcher;
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper here; the database file is opened or created on the first
        // get*Database call.
        databaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        int num = getUriMatcher().match(uri);
        // Only the table URI (code 1) is accepted, so inserting with a row URI throws
        // IllegalArgumentException.
        if (num != 1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // The caller's values are copied, so the created default added below does not change them.
        // A null argument gives an empty row.
        ContentValues values = (initialValues != null)
                ? new ContentValues(initialValues) : new ContentValues();
        Long now = System.currentTimeMillis();

        // A caller-supplied created value is kept; otherwise it is set to the current time in
        // milliseconds.
        if (!values.containsKey("created")) {
            values.put("created", now);
        }

        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // replace() means an insert whose _id matches an existing row overwrites that row instead
        // of failing. url is the null-column hack that lets an empty row be inserted.
        long rowId = db.replace(MESSAGES_TABLE_NAME, "url", values);
        // replace() returns -1 on failure, which leads to the SQLException below. A new row is
        // reported under the table URI from MessageUriProvider with the row id appended.
        if (rowId >= 0) {
            Uri messageUri = ContentUris.withAppendedId(MessageUriProvider.getUri(getContext()), rowId);
            getContext().getContentResolver().notifyChange(messageUri, null);
            return messageUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (getUriMatcher().match(uri)) {
            case 1:
                qb.setTables(MESSAGES_TABLE_NAME);
                break;
            case 2:
                qb.setTables(MESSAGES_TABLE_NAME);
                // Adds _id=<id> to the WHERE clause, so a row URI returns at most that one row,
                // combined with any selection the caller passes.
                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        String orderBy;
        // When the caller gives no sort order, rows come newest sent first, which is the same
        // order as the index created in onCreate.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = "sent DESC";
        } else {
            orderBy = sortOrder;
        }

        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
        // Ties the cursor to the requested URI, so a notifyChange on that URI or a descendant URI,
        // like the ones insert sends, makes loaders re-query.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int count;

        switch (getUriMatcher().match(uri)) {
            case 1:
                count = db.update(MESSAGES_TABLE_NAME, values, selection, selectionArgs);
                break;
            case 2:
                // Builds _id=<id>, followed by AND (selection) when a selection is given. For
                // example, a URI ending in /7 with selection read=0 gives "_id=7 AND (read=0)".
                String fullSelection = BaseColumns._ID + "=" + uri.getPathSegments().get(1)
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                count = db.update(MESSAGES_TABLE_NAME, values, fullSelection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notification is sent even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int count;

        switch (getUriMatcher().match(uri)) {
            case 1:
                count = db.delete(MESSAGES_TABLE_NAME, selection, selectionArgs);
                break;
            case 2:
                String fullSelection = BaseColumns._ID + "=" + uri.getPathSegments().get(1)
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                count = db.delete(MESSAGES_TABLE_NAME, fullSelection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // As in update, observers are notified whether or not any rows were deleted.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    /**
     * Deletes, per category, the messages beyond the configured limit (oldest by sent time).
     */
    public static void limitMessages(Context context) {
        // "DISTINCT category" is passed as the projection, so the query returns one row per
        // distinct category.
        Cursor cursor = context.getContentResolver().query(MessageUriProvider.getUri(context),
                new String[]{"DISTINCT " + "category"}, null, null, null);
        if (cursor == null) {
            PLog.e("limitMessages() failed. (Cursor is null)");
        } else {
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    String category = DatabaseUtils.sqlEscapeString(String.valueOf(cursor.getString(0)));
                    // Deletes rows in this category whose sent is at or below the sent of the row
                    // at offset N, where N is the limit. For example, with N = 3 and sent values
                    // 50, 40, 30, 20, 10, offset 3 is 20, so the rows with 20 and 10 go and three
                    // remain. With N or fewer rows the subquery returns NULL, the comparison
                    // matches nothing, and nothing is deleted. Rows that share the boundary sent
                    // value are removed as well.
                    String where = String.format("%s=%s AND %s <= (SELECT %s FROM %s WHERE %s=%s ORDER BY %s DESC LIMIT 1 OFFSET %d)",
                            "category", category, "sent", "sent", MESSAGES_TABLE_NAME, "category",
                            category, "sent", LimitConfig.getMessagesNum(context));
                    context.getContentResolver().delete(MessageUriProvider.getUri(context), where, null);
                    if (!cursor.moveToNext()) break;
                }
            }
            cursor.close();
        }
    }

    /**
     * Updates by _id through a bound argument. Returns true when at least one row changed, so a
     * missing id gives false.
     */
    public static boolean updateReadFlag(Context context, String id, int read) {
        PLog.d( "<MessageProvider> updateReadFlag()");
        String[] args = {id};

        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("read", read);
        int result = resolver.update(MessageUriProvider.getUri(context), values, BaseColumns._ID + "=?", args);

        return (result != 0);
    }

    public static boolean updateReadFlagAll(Context context, int read, String[] categories) {
        PLog.d( "<MessageProvider> updateReadFlagAll()");
        String where;
        // Only rows whose flag differs from the target are selected: marking read (1) selects
        // read=0, and any other value selects read=1. Because unchanged rows are skipped, the
        // result is false when nothing needed to change.
        if (read == 1) {
            where = "read" + "=" + 0;
        } else {
            where = "read" + "=" + 1;
        }

        // When categories is null, no filter is added and every message is affected. Otherwise
        // each name is escaped and joined. For example, {"news","sale"} gives "read=0 and category
        // IN ('news','sale')".
        if (categories != null) {
            StringBuilder s = new StringBuilder( "" + " and "+"category" + " IN (");
            for(int i = 0; i< categories.length; i++){
                s.append(DatabaseUtils.sqlEscapeString(categories[i]));
                if (i < categories.length -1){
                    s.append(",");
                }
            }
            s.append(")");
            where +=s.toString();
        }

        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("read", read);

        int result = resolver.update(MessageUriProvider.getUri(context), values, where, null);

        return (result != 0);

    }

    /**
     * visible must have exactly one entry per cursor row, matched by row position. Only rows whose
     * stored visible differs are updated, one resolver call each. The cursor must include the
     * visible and _id columns. It returns true once the lengths match, even if no row changed.
     */
    public static boolean updateVisible(Context context, Cursor cursor, int[] visible) {
        PLog.d( "<MessageProvider> updateVisible()");
        if (cursor == null || cursor.getCount() == 0) {
            return false;
        }
        if (visible == null || visible.length != cursor.getCount()) {
            return false;
        }

        // The caller's cursor position is saved here and restored after the loop, so iterating
        // does not move the cursor out from under the caller.
        int pos = cursor.getPosition();
        cursor.moveToFirst();
        do {
            if (cursor.getLong(cursor.getColumnIndex("visible")) != visible[cursor.getPosition()]) {
                String id = String.valueOf(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
                String[] args = new String[]{id};
                ContentResolver resolver = context.getContentResolver();
                ContentValues values = new ContentValues();
                values.put("visible", visible[cursor.getPosition()]);
                resolver.update(MessageUriProvider.getUri(context), values, BaseColumns._ID + "=?", args);
            }
        } while (cursor.moveToNext());

        cursor.moveToPosition(pos);

        return true;
    }

}
