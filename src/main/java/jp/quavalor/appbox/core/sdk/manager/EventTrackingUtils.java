/*
 * Stores analytics events in a local SQLite table and uploads them in batches. trackEvents checks
 * a caller's event, buildEventValueString and encodeKeyValue turn items into URL-encoded pairs
 * joined by '&', and storeEvent adds device and SDK params before inserting the row.
 * sendStoredEvents deletes ids left over from an earlier send and prunes old rows through
 * deleteExpiredEvents. It then repeatedly posts up to 100 of the oldest rows as one JSON body and
 * deletes them. The preference key popinfo_sent_event_ids carries sent but undeleted ids between
 * calls, so those rows are not posted twice.
 */
package jp.quavalor.appbox.core.sdk.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

import jp.quavalor.appbox.core.sdk.common.AppMetaData;
import jp.quavalor.appbox.core.sdk.common.AppboxEventTypes;
import jp.quavalor.appbox.core.sdk.common.AppboxPrefsStore;
import jp.quavalor.appbox.core.sdk.common.CoreCallbackProvider;
import jp.quavalor.appbox.core.sdk.database.EventDatabaseHelper;
import jp.quavalor.appbox.core.sdk.exception.AppIdNotFoundException;
import jp.quavalor.appbox.core.sdk.model.AppboxEventItem;
import jp.quavalor.appbox.core.sdk.net.EventLogApiRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventTrackingUtils {

    /**
     * Joins two query-style strings with '&', e.g. ("a=1", "b=2") gives "a=1&b=2"; an empty or
     * null extraValue returns value unchanged.
     */
    public static String appendEventParams(String value, String extraValue) {
        if (TextUtils.isEmpty(extraValue)) {
            return value;
        }
        StringBuilder sb = new StringBuilder(value);
        sb.append("&");
        sb.append(extraValue);
        return sb.toString();
    }

    /**
     * Returns whether a row was stored. When the APPBOX_USES_EVENT_TRACKING metadata flag is false
     * (it defaults to true), nothing is written, the marketing check still runs and the result is
     * true. Core events use the fixed version 2.2.0; other types ask their client class for
     * getSdkVersion by reflection and return false if that fails.
     */
    public static boolean storeEvent(Context context, String eventName, String eventValue, AppboxEventTypes eventType) {
        String sdkVersion;
        if (AppMetaData.getMetaData(context).getBoolean("APPBOX_USES_EVENT_TRACKING", true)) {
            if (eventType == AppboxEventTypes.CORE) {
                sdkVersion = "2.2.0";
            } else {
                sdkVersion = null;
                try {
                    sdkVersion = (String) Class.forName(eventType.clientClassName)
                            .getMethod("getSdkVersion").invoke(null);
                } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                    // the client SDK is not available, so the version stays null
                }
            }
            if (sdkVersion == null) {
                return false;
            }
            // Epoch milliseconds, which later drive both the expiry cutoff and the ascending
            // upload order.
            long timeInMillis = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo")).getTimeInMillis();
            // For a core event the value "a=1" is stored as
            // "a=1&pModel=...&pOsVer=...&pSdkVer=2.2.0"; an empty value stores only the device
            // params.
            String sdkParams = String.format("%s&%s&%s", encodeKeyValue("pModel", Build.MODEL),
                    encodeKeyValue("pOsVer", Build.VERSION.RELEASE), encodeKeyValue("pSdkVer", sdkVersion));
            boolean insertCustomEvent = EventDatabaseHelper.insertEvent(context, eventName,
                    !TextUtils.isEmpty(eventValue) ? new StringBuilder(eventValue).append("&").append(sdkParams).toString() : sdkParams,
                    timeInMillis);
            if (insertCustomEvent) {
                // Marketing is reached by reflection, and any failure to find or call it is
                // ignored, so storage works without that module.
                try {
                    Class.forName("jp.quavalor.appbox.marketing.sdk.AppboxMarketingUtils")
                            .getMethod("checkCondition", Context.class, String.class).invoke(null, context, eventName);
                } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                }
            }
            return insertCustomEvent;
        }
        try {
            Class.forName("jp.quavalor.appbox.marketing.sdk.AppboxMarketingUtils")
                    .getMethod("checkCondition", Context.class, String.class).invoke(null, context, eventName);
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
        }
        return true;
    }

    /**
     * Prunes old rows and records how many were removed. Any exception, including failure to open
     * the database, is logged and followed by deleteEvents with null ids.
     */
    public static void deleteExpiredEvents(Context context) {
        try {
            SQLiteOpenHelper helper;
            // Builds the shared helper on first use; locking on the class keeps two threads from
            // each creating one.
            synchronized (EventDatabaseHelper.class) {
                if (EventDatabaseHelper.instance == null) {
                    EventDatabaseHelper.instance = new EventDatabaseHelper(context);
                }
                helper = EventDatabaseHelper.instance;
            }
            // removes events older than 40 days
            int deletedCount = helper.getReadableDatabase()
                    .delete("events", "timestamp < " + (new Date().getTime() - 3456000000L), null);
            if (deletedCount > 0) {
                // E.g. 12 deleted rows store num=12 under _event.delete. During sendStoredEvents
                // this runs before rows are read, so the event can go out in the same run.
                storeEvent(context, "_event.delete", encodeKeyValue("num", String.valueOf(deletedCount)), AppboxEventTypes.CORE);
            }
        } catch (Exception e) {
            Log.e("appbox", e.getLocalizedMessage());
            EventDatabaseHelper.deleteEvents(context, null);
        }
    }

    /**
     * One upload unit: the JSON body and the comma-separated ids of its rows, e.g. rows 3, 4 and 7
     * give "3,4,7".
     */
    public static final class PendingEventBatch {
        public JSONObject body;
        public String sentIds;
    }

    /**
     * Uploads stored events oldest first, passing trigger to each request. It stops when the table
     * is empty, reading fails, the request throws, or sent rows cannot be deleted. A batch whose
     * request threw stays in the table for a later call.
     */
    public static void sendStoredEvents(Context context, String trigger) {
        PendingEventBatch pendingEventBatch;
        // ids that were sent last time but could not be deleted yet
        String sentEventIds = AppboxPrefsStore.getString(context, "popinfo_sent_event_ids");
        if (sentEventIds != null) {
            // If the leftover ids still cannot be deleted, nothing new is sent.
            if (!EventDatabaseHelper.deleteEvents(context, sentEventIds)) {
                return;
            }
            AppboxPrefsStore.putString(context, "popinfo_sent_event_ids", null);
        }
        deleteExpiredEvents(context);
        while (true) {
            pendingEventBatch = new PendingEventBatch();
            JSONObject body = new JSONObject();
            Cursor cursor = null;
            try {
                SQLiteOpenHelper helper;
                synchronized (EventDatabaseHelper.class) {
                    if (EventDatabaseHelper.instance == null) {
                        EventDatabaseHelper.instance = new EventDatabaseHelper(context);
                    }
                    helper = EventDatabaseHelper.instance;
                }
                // Deleting each batch after it is sent lets the next pass reach the next oldest
                // rows.
                cursor = helper.getReadableDatabase()
                        .rawQuery(String.format("SELECT id,name,value,timestamp FROM %s ORDER BY timestamp ASC LIMIT %d",
                                "events", 100), null);
                if (cursor.getCount() != 0) {
                    // The callback's extra value is computed once per batch and appended to
                    // every event. Over 1024 characters it is replaced by its length, e.g. a
                    // 1500-character value becomes "OmittedValues=1500". A list the builder
                    // rejects (null) adds nothing.
                    String eventValueString = buildEventValueString(CoreCallbackProvider.getCallback().onPrepareSendingEvents(context));
                    if (eventValueString != null && eventValueString.length() > 1024) {
                        eventValueString = String.format("OmittedValues=%d", eventValueString.length());
                    }
                    JSONArray events = new JSONArray();
                    ArrayList<String> ids = new ArrayList<>();
                    // No zone is set yet, so event timestamps use the device's default zone; the
                    // zone set after the loop applies only to the body's timestamp.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                    while (cursor.moveToNext()) {
                        String id = String.valueOf(cursor.getLong(cursor.getColumnIndex("id")));
                        String name = cursor.getString(cursor.getColumnIndex("name"));
                        String value = appendEventParams(cursor.getString(cursor.getColumnIndex("value")), eventValueString);
                        String timestamp = simpleDateFormat.format(new Date(cursor.getLong(cursor.getColumnIndex("timestamp"))));
                        // An empty name aborts the whole batch through the catch below.
                        if (name.equals("") || timestamp.equals("")) {
                            throw new IllegalArgumentException("Event name or timestamp is empty");
                        }
                        JSONObject event = new JSONObject();
                        event.put("name", name);
                        event.put("timestamp", timestamp);
                        event.put("value", value);
                        events.put(event);
                        ids.add(id);
                    }
                    Date date = new Date();
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
                    body.put("timestamp", simpleDateFormat.format(date));
                    body.put("events", events);
                    body.put("sessions", new JSONArray());
                    pendingEventBatch.body = body;
                    pendingEventBatch.sentIds = String.join(",", ids);
                } else {
                    pendingEventBatch = null;
                }
            } catch (Exception e) {
                Log.e("appbox", e.getLocalizedMessage());
                EventDatabaseHelper.deleteEvents(context, null);
                pendingEventBatch = null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (pendingEventBatch == null) {
                return;
            }
            try {
                new EventLogApiRequest(context, pendingEventBatch.body, trigger).execute();
                if (!EventDatabaseHelper.deleteEvents(context, pendingEventBatch.sentIds)) {
                    // Saved ids are deleted first on the next call, before any new batch is built.
                    AppboxPrefsStore.putString(context, "popinfo_sent_event_ids", pendingEventBatch.sentIds);
                    return;
                }
            } catch (IOException | JSONException | AppIdNotFoundException e) {
                Log.e("appbox", e.getLocalizedMessage());
                return;
            }
        }
    }

    /**
     * Rejects a null name, a name over 128 characters or outside [0-9a-zA-Z-_.], a value over 2048
     * characters, or an item with an empty name. Names starting with "_" pass only when unsafe is
     * true. A null list stores only the device params.
     */
    public static boolean trackEvents(Context context, String eventName, List<AppboxEventItem> list, boolean unsafe) {
        if (eventName == null) {
            return false;
        }
        String eventValueString = list != null ? buildEventValueString(list) : "";
        // The 2048 limit applies to the URL-encoded string, so a character that takes three UTF-8
        // bytes counts as nine (%XX three times).
        if (eventValueString == null || eventName.length() > 128 || eventValueString.length() > 2048) {
            return false;
        }
        if (!unsafe) {
            if (eventName.startsWith("_")) {
                return false;
            }
        }
        // The + also rejects an empty name; "level.clear-1" passes, "level clear" fails.
        if (!Pattern.compile("^[0-9a-zA-Z\\-_.]+$").matcher(eventName).matches()) {
            return false;
        }
        return storeEvent(context, eventName, eventValueString, AppboxEventTypes.CORE);
    }

    /**
     * Skips the reserved names pModel, pOsVer and pSdkVer, which storeEvent adds itself. E.g.
     * [(a,1),(pModel,x),(b,null)] gives "a=1&b=". A null list gives "", and an item with an empty
     * name makes the result null.
     */
    public static String buildEventValueString(List<AppboxEventItem> list) {
        StringBuilder sb = new StringBuilder();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                String name = list.get(i).getName();
                String value = list.get(i).getValue();
                if (TextUtils.isEmpty(name)) {
                    Log.e("appbox", "<ET> makeEventTrackingValue: EventValue's name is Empty.");
                    return null;
                }
                if (!name.equals("pModel") && !name.equals("pOsVer") && !name.equals("pSdkVer")) {
                    // The separator depends on output so far, so skipped items leave no stray '&'.
                    if (sb.length() > 0) {
                        sb.append("&");
                    }
                    sb.append(encodeKeyValue(name, value));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Form-encodes both parts, so ("my key", "a b") gives "my+key=a+b" and a null value gives
     * "key=". Every Java platform must support UTF-8, so the null return is not expected in
     * practice.
     */
    public static String encodeKeyValue(String key, String value) {
        try {
            if (value == null) {
                value = "";
            }
            return URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("appbox", e.getLocalizedMessage());
            return null;
        }
    }
}
