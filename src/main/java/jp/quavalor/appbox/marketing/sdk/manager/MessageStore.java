package jp.quavalor.appbox.marketing.sdk.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.quavalor.appbox.core.sdk.AppboxCore;
import jp.quavalor.appbox.marketing.sdk.AppboxMessageProvider;
import jp.quavalor.appbox.marketing.sdk.common.MessageUriProvider;
import jp.quavalor.appbox.marketing.sdk.data.AppboxMessage;
import jp.quavalor.appbox.marketing.sdk.net.MessageListRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * message store
 */
public final class MessageStore {

    /**
     * Return unread message count.
     * @param context context
     * @return int message count, or -1 if no user ID is set or appbox is not available
     */
    public static int getUnreadCount(final Context context) {
        // Returns -1 when there is no user ID or appbox is unavailable, so callers can tell this
        // apart from zero unread. A null cursor gives 0.
        if (!TextUtils.isEmpty(AppboxCore.getUserId(context)) && AppboxManager.isActive(context)) {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(MessageUriProvider.getMessageUri(context), null, "read=0", null, null);
            int count = 0;
            if (cursor != null) {
                count = cursor.getCount();
                cursor.close();
            }
            return count;
        }
        return -1;
    }

    /**
     * Return the message acquisition result in a Cursor,
     * @param context context
     * @param isQuerySort if true, sorted by delivery time with LIMIT.false,sorted by delivery time only.
     * @return Result of message list acquisition.
     */
    public static Cursor getMessageCursor(final Context context, boolean isQuerySort) {
        return queryMessages(context, null, false, isQuerySort);
    }

    /**
     * Return the message acquisition result in a Cursor,
     * @param context context
     * @param categories target category
     * @param isVisible if true, target visible record only.false,but also contains records that are invisible.
     * @param isQuerySort if true, sorted by delivery time with LIMIT.false,sorted by delivery time only.
     * @return Result of message list acquisition.
     */
    public static Cursor queryMessages(final Context context, String[] categories, boolean isVisible, boolean isQuerySort) {
        // create request parameter
        Uri uri = MessageUriProvider.getMessageUri(context);
        // A null selection means no filter. Categories and visibility are ANDed only when both are
        // given.
        String selection = null;
        if (categories != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("category");
            sb.append(" IN (");
            for (int i = 0; i < categories.length; i++) {
                // Each category is quoted and escaped. For example, {"news", "o'k"} becomes
                // category IN ('news','o''k').
                sb.append(DatabaseUtils.sqlEscapeString(categories[i]));
                if (i < (categories.length - 1)) {
                    sb.append(",");
                }
            }
            sb.append(")");
            selection = sb.toString();
        }
        // With one category, the full selection reads category IN ('a') and visible='1'.
        if (isVisible) {
            StringBuilder sb = new StringBuilder();
            if (selection != null) {
                sb.append(selection);
                sb.append(" and ");
            }
            sb.append("visible");
            sb.append("=");
            sb.append(DatabaseUtils.sqlEscapeString(Integer.toString(1)));
            selection = sb.toString();
        }
        StringBuilder sbSort = new StringBuilder();
        // The LIMIT is added to the sort order string. With a limit of 20, it reads "sent DESC
        // LIMIT 20", newest messages first.
        if (isQuerySort) {
            sbSort.append("sent").append(" DESC");
            sbSort.append(" LIMIT ");
            sbSort.append(LimitConfig.getMessagesNum(context));
        } else {
            sbSort.append("sent").append(" DESC");
        }

        String sort = sbSort.toString();

        // request the record query
        ContentResolver cr = context.getContentResolver();
        // May return null; callers must check.
        Cursor cursor = cr.query(uri, null, selection, null, sort);

        return cursor;
    }

    /**
     * Return the message list.
     * @param context context
     * @param categories target category
     * @param isQuerySort if true, sorted by delivery time with LIMIT.false,sorted by delivery time only.
     * @return message list
     */
    public static List<AppboxMessage> getMessages(final Context context, String[] categories, boolean isQuerySort) {
        List<AppboxMessage> messages = new ArrayList<AppboxMessage>();

        // Visibility is never filtered here, so invisible messages are included.
        Cursor cursor = queryMessages(context, categories, false, isQuerySort);
        if (cursor == null) {
            return messages;
        }

        try {
            while(cursor.moveToNext()) {
                AppboxMessage message = new AppboxMessage();
                message.id = cursor.getLong(cursor.getColumnIndex("_id"));
                message.type = cursor.getString(cursor.getColumnIndex("type"));
                // The test column is compared as text. Only the exact string "true" gives true;
                // null or anything else gives false.
                message.test = "true".equals(cursor.getString(cursor.getColumnIndex("test")));
                message.title = cursor.getString(cursor.getColumnIndex("title"));
                message.contentType = cursor.getString(cursor.getColumnIndex("content_type"));
                message.content = cursor.getString(cursor.getColumnIndex("content"));
                message.url = cursor.getString(cursor.getColumnIndex("url"));
                message.sentTime = cursor.getLong(cursor.getColumnIndex("sent"));
                message.category = cursor.getString(cursor.getColumnIndex("category"));
                // Only the value 1 means read or visible; any other integer gives false.
                message.read = cursor.getInt(cursor.getColumnIndex("read")) == 1;
                message.visible = cursor.getInt(cursor.getColumnIndex("visible")) == 1;
                message.created = cursor.getLong(cursor.getColumnIndex("created"));
                message.patternId = cursor.getLong(cursor.getColumnIndex("pattern_id"));

                // record for the list.
                messages.add(message);
            }
        } finally {
            // The cursor is closed even if reading a column throws.
            cursor.close();
        }

        return messages;
    }

    /**
     * Return the message data.
     * @param context context
     * @param id Message ID
     * @return message data.If not get it, returns null.
     */
    public static AppboxMessage getMessage(final Context context, long id) {
        ContentResolver cr = context.getContentResolver();
        // The ID is a long, so concatenating it can only produce a number in the SQL.
        String where = "_id = " + id;
        Cursor cursor = cr.query(MessageUriProvider.getMessageUri(context), null, where, null, null);
        if (cursor == null) {
            return null;
        }

        AppboxMessage message = null;

        try {
            // Only the first row is used. type, test, visible and created stay at their defaults
            // in this lighter object.
            if(cursor.moveToFirst()) {
                message = new AppboxMessage();
                message.id = id;
                message.title = cursor.getString(cursor.getColumnIndex("title"));
                message.contentType = cursor.getString(cursor.getColumnIndex("content_type"));
                message.content = cursor.getString(cursor.getColumnIndex("content"));
                message.url = cursor.getString(cursor.getColumnIndex("url"));
                message.category = cursor.getString(cursor.getColumnIndex("category"));
                message.sentTime = cursor.getLong(cursor.getColumnIndex("sent"));
                message.read = cursor.getInt(cursor.getColumnIndex("read")) == 1;
                message.patternId = cursor.getLong(cursor.getColumnIndex("pattern_id"));
            }
        } finally {
            cursor.close();
        }

        return message;
    }


    /**
     * Get server list.
     *
     * @param context
     *            コンテキスト.
     * @param type
     *            種別.
     * @return リスト. 取得に失敗した場合はnull.
     */
    public static JSONArray fetchInfoList(final Context context, String type) {

        try {
            MessageListRequest request = new MessageListRequest(context, type);
            JSONObject json = request.syncExecute();
            // A missing "info_list" key throws JSONException, which ends in null like a network
            // failure.
            return json.getJSONArray("info_list");
        } catch (IOException e) {

        } catch (JSONException e) {

        }

        // Both failure kinds return null without any logging.
        return null;
    }

    /**
     * set visible each row from the cursor and an array of visibility.
     * @param context context
     * @param cursor Cursor
     * @param isVisible an array of visible.if true, it acquires an ID(_id) from the Cursor, and sets visible.
     * @return true if complete successfully otherwise false.
     */
    public static boolean setVisible(final Context context, final Cursor cursor, final boolean[] isVisible) {
        // A null or empty array returns false without calling the provider.
        if (isVisible == null || isVisible.length == 0) {
            return false;
        }

        int[] visible = new int[isVisible.length];
        for (int i = 0; i < isVisible.length; i++) {
            // Booleans are mapped to 1/0 to match the integer visible column.
            visible[i] = isVisible[i] ? 1 : 0;
        }
        return AppboxMessageProvider.updateVisible(context, cursor, visible);
    }

    /**
     * set all the read flag.
     *
     * @param context context
     * @param categories targeted category
     * @return success or not(success : true, failure : false)
     */
    public static boolean markAllRead(final Context context, String[] categories) {
        // The value 1 marks messages as read.
        return AppboxMessageProvider.updateReadFlagAll(context, 1, categories);
    }

    /**
     * Return the URL.
     *
     * @param context context
     * @param id message ID
     * @return URL.
     */
    public static String getUrl(final Context context, long id) {
        String url = null;

        ContentResolver cr = context.getContentResolver();
        String where = "_id = " + id;
        Cursor cursor = cr.query(MessageUriProvider.getMessageUri(context), null, where, null, null);
        if (cursor == null) {
            return null;
        }

        try {
            if(cursor.moveToFirst()) {
                url = cursor.getString(cursor.getColumnIndex("url"));
            }
        } finally {
            cursor.close();
        }

        return url;
    }

    /**
     * Return the message list.
     * @param context context
     * @param isQuerySort if true, sorted by delivery time with LIMIT.false,sorted by delivery time only.
     * @return message list
     */
    public static List<AppboxMessage> getAllMessages(final Context context, boolean isQuerySort) {
        return getMessages(context, null, isQuerySort);
    }


    /**
     * get url
     *
     * @param context context
     * @param id message id
     * @return url
     */
    public static String fetchUrl(final Context context, long id) {

        // request the list from the server, then return the locally stored url.
        JSONArray array = fetchInfoList(context, "getUrl");
        // The fetched array is not read; it only shows the fetch succeeded. After a failed fetch
        // this returns null even if a URL is stored locally.
        if (array == null) {
            return null;
        } else {
            // The URL comes from the local message store, not from the server response.
            return getUrl(context, id);
        }
    }

    /**
     * set read flag.
     *
     * @param context context
     * @param id message id
     * @return success or not(success : true, failure : false)
     */
    public static boolean markRead(Context context, long id) {
        // The ID is passed as a string, and 1 sets the read flag.
        return AppboxMessageProvider.updateReadFlag(context, String.valueOf(id), 1);
    }
}
