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

/**
 * Static helpers that record tracking events in the local events table and upload them in batches
 * of up to 100.
 */
public final class EventTrackingUtils {

    /**
     * Joins a stored event value and a shared extra value with "&". An empty extra returns the
     * stored value unchanged, e.g. "a=1" and "b=2" give "a=1&b=2".
     */
    public static String appendEventParams(String str, String str2) {
        if (TextUtils.isEmpty(str)) {
            String.format("%s&%s&%s", encodeKeyValue("pModel", Build.MODEL), encodeKeyValue("pOsVer", Build.VERSION.RELEASE),
                    encodeKeyValue("pSdkVer", "2.2.0"));
            if (!TextUtils.isEmpty(str)) {
                StringBuilder sb = new StringBuilder(str);
            }
        }
        if (TextUtils.isEmpty(str2)) {
            return str;
        }
        StringBuilder sb2 = new StringBuilder(str);
        sb2.append("&");
        sb2.append(str2);
        return sb2.toString();
    }

    /**
     * Records one event when the app metadata enables tracking, which is the default. Returns
     * false if the SDK version cannot be found or the insert fails. With tracking disabled nothing
     * is stored, the marketing check still runs and true is returned.
     */
    public static boolean storeEvent(Context context, String str, String str2, AppboxEventTypes appboxEventTypes) {
        String valueOf;
        if (AppMetaData.getMetaData(context).getBoolean("APPBOX_USES_EVENT_TRACKING", true)) {
            if (appboxEventTypes == AppboxEventTypes.CORE) {
                valueOf = "2.2.0";
            } else {
                valueOf = null;
                try {
                    // Non-core events take the version from the static getSdkVersion() of the
                    // event type's client class. It is called by reflection so that module can be
                    // absent.
                    valueOf = (String) Class.forName(appboxEventTypes.clientClassName)
                            .getMethod("getSdkVersion", (Class<?>[]) null).invoke(null, (Object[]) null);
                } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                    // the client SDK is not available, so the version stays null
                }
            }
            // Without a version the event is dropped rather than stored with an empty pSdkVer.
            if (valueOf == null) {
                return false;
            }
            // getTimeInMillis is epoch milliseconds, so the Tokyo zone does not change the stored
            // value.
            long timeInMillis = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo")).getTimeInMillis();
            String sdkParams = String.format("%s&%s&%s", encodeKeyValue("pModel", Build.MODEL),
                    encodeKeyValue("pOsVer", Build.VERSION.RELEASE), encodeKeyValue("pSdkVer", valueOf));
            // The caller's value comes first, then the device params, e.g.
            // "k=v&pModel=...&pOsVer=...&pSdkVer=2.2.0". An empty value stores only the device
            // params.
            boolean insertCustomEvent = EventDatabaseHelper.insertEvent(context, str,
                    !TextUtils.isEmpty(str2) ? new StringBuilder(str2).append("&").append(sdkParams).toString() : sdkParams,
                    timeInMillis);
            // Only a stored event reaches the marketing module's checkCondition. If that module is
            // absent or the call throws, the failure is ignored and the insert result still
            // stands.
            if (insertCustomEvent) {
                try {
                    Class.forName("jp.quavalor.appbox.marketing.sdk.AppboxMarketingUtils")
                            .getMethod("checkCondition", Context.class, String.class).invoke(null, context, str);
                } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                    String localizedMessage = e.getLocalizedMessage();
                }
            }
            return insertCustomEvent;
        }
        try {
            Class.forName("jp.quavalor.appbox.marketing.sdk.AppboxMarketingUtils")
                    .getMethod("checkCondition", Context.class, String.class).invoke(null, context, str);
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e2) {
            String localizedMessage2 = e2.getLocalizedMessage();
        }
        return true;
    }

    /**
     * Deletes events older than 40 days, since 3,456,000,000 ms = 40 × 86,400,000. A nonzero count
     * is logged as a "_event.delete" core event, inserted after the purge so it survives it.
     */
    public static void deleteExpiredEvents(Context context) {
        try {
            SQLiteOpenHelper helper;
            // The shared helper is created lazily under the class lock so concurrent callers reuse
            // one instance.
            synchronized (EventDatabaseHelper.class) {
                if (EventDatabaseHelper.instance == null) {
                    EventDatabaseHelper.instance = new EventDatabaseHelper(context);
                }
                helper = EventDatabaseHelper.instance;
            }
            // removes events older than 40 days
            int deleteEventsBefore = helper.getReadableDatabase()
                    .delete("events", "timestamp < " + (new Date().getTime() - 3456000000L), null);
            if (deleteEventsBefore > 0) {
                storeEvent(context, "_event.delete", encodeKeyValue("num", String.valueOf(deleteEventsBefore)), AppboxEventTypes.CORE);
            }
            Integer.toString(deleteEventsBefore);
        } catch (Exception e) {
            // On any failure deleteEvents is called with no id list and the method returns
            // normally.
            Log.e("appbox", e.getLocalizedMessage());
            EventDatabaseHelper.deleteEvents(context, null);
        } catch (Throwable th) {
            throw th;
        }
    }

    /**
     * One upload: the JSON request body and the comma-separated ids of the rows it holds, used to
     * delete exactly those rows after sending.
     */
    public static final class PendingEventBatch {
        public JSONObject body;
        public String sentIds;
    }

    /**
     * Uploads stored events oldest first, 100 per batch. Stops when the table is empty, a request
     * fails, or the sent rows cannot be deleted.
     */
    public static void sendStoredEvents(Context context, String str) {
        PendingEventBatch pendingEventBatch;
        try {
            // ids that were sent last time but could not be deleted yet
            String string = AppboxPrefsStore.getString(context, "popinfo_sent_event_ids");
            // Ids left over from a send whose delete failed are removed first so those events are
            // not sent twice. If that delete fails again the upload is skipped and the ids stay
            // saved.
            if (string != null) {
                if (!EventDatabaseHelper.deleteEvents(context, string)) {
                    return;
                }
                AppboxPrefsStore.putString(context, "popinfo_sent_event_ids", null);
            }
            // The expiry purge runs before reading, so events over 40 days old are not sent.
            deleteExpiredEvents(context);
            while (true) {
                pendingEventBatch = new PendingEventBatch();
                JSONObject jSONObject = new JSONObject();
                Cursor cursor = null;
                try {
                    SQLiteOpenHelper helper;
                    synchronized (EventDatabaseHelper.class) {
                        if (EventDatabaseHelper.instance == null) {
                            EventDatabaseHelper.instance = new EventDatabaseHelper(context);
                        }
                        helper = EventDatabaseHelper.instance;
                    }
                    cursor = helper.getReadableDatabase()
                            .rawQuery(String.format("SELECT id,name,value,timestamp FROM %s ORDER BY timestamp ASC LIMIT %d",
                                    "events", Integer.valueOf(100)), null);
                    // An empty table ends the loop through a null batch.
                    if (cursor.getCount() != 0) {
                        // The callback's extra value is computed once per batch and appended to
                        // every event. Over 1024 characters it is replaced by its length, e.g. a
                        // 1500-character value becomes "OmittedValues=1500". A list the builder
                        // rejects (null) adds nothing.
                        String eventValueString = buildEventValueString(CoreCallbackProvider.getCallback().onPrepareSendingEvents(context));
                        if (eventValueString != null && eventValueString.length() > 1024) {
                            eventValueString = String.format("OmittedValues=%d", Integer.valueOf(eventValueString.length()));
                        }
                        JSONArray jSONArray = new JSONArray();
                        ArrayList arrayList = new ArrayList();
                        // Event timestamps use the device's default zone. The batch timestamp uses
                        // Tokyo because the zone is set only after the loop.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                        while (cursor.moveToNext()) {
                            String valueOf = String.valueOf(cursor.getLong(cursor.getColumnIndex("id")));
                            String string2 = cursor.getString(cursor.getColumnIndex("name"));
                            String appendEventParams = appendEventParams(cursor.getString(cursor.getColumnIndex("value")), eventValueString);
                            String format = simpleDateFormat.format(new Date(cursor.getLong(cursor.getColumnIndex("timestamp"))));
                            // A row with an empty name or timestamp aborts the whole batch through
                            // the catch below.
                            if (string2.equals("") || format.equals("")) {
                                throw new IllegalArgumentException("Event name or timestamp is empty");
                            }
                            JSONObject jSONObject2 = new JSONObject();
                            jSONObject2.put("name", string2);
                            jSONObject2.put("timestamp", format);
                            jSONObject2.put("value", appendEventParams);
                            jSONArray.put(jSONObject2);
                            arrayList.add(valueOf);
                        }
                        Date date = new Date();
                        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
                        jSONObject.put("timestamp", simpleDateFormat.format(date));
                        jSONObject.put("events", jSONArray);
                        jSONObject.put("sessions", new JSONArray());
                        pendingEventBatch.body = jSONObject;
                        // Ids are joined in event order, e.g. "3,4,7".
                        pendingEventBatch.sentIds = String.join(",", arrayList);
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
                    jSONObject.toString();
                }
                if (pendingEventBatch == null) {
                    return;
                }
                try {
                    // Rows are deleted only after execute() returns without throwing. On a
                    // network, JSON or app id error they stay for the next call.
                    new EventLogApiRequest(context, pendingEventBatch.body, str).execute();
                    // If the delete fails, the ids are saved for removal before the next send and
                    // this call stops.
                    if (!EventDatabaseHelper.deleteEvents(context, pendingEventBatch.sentIds)) {
                        AppboxPrefsStore.putString(context, "popinfo_sent_event_ids", pendingEventBatch.sentIds);
                        return;
                    }
                } catch (IOException | JSONException | AppIdNotFoundException e2) {
                    Log.e("appbox", e2.getLocalizedMessage());
                    return;
                }
            }
        } catch (Throwable th2) {
            throw th2;
        }
    }

    /**
     * Rejects a null name, a name over 128 characters or outside [0-9a-zA-Z-_.], a value over 2048
     * characters, or an item with an empty name. Names starting with "_" pass only when z is true.
     * A null list stores only the device params.
     */
    public static boolean trackEvents(Context context, String str, List<AppboxEventItem> list, boolean z) {
        if (str == null) {
            return false;
        }
        String eventValueString = list != null ? buildEventValueString(list) : "";
        if (eventValueString == null || str.length() > 128 || eventValueString.length() > 2048) {
            return false;
        }
        if (!z) {
            if (str.startsWith("_")) {
                return false;
            }
        }
        if (!Pattern.compile("^[0-9a-zA-Z\\-_.]+$").matcher(str).matches()) {
            return false;
        }
        return storeEvent(context, str, eventValueString, AppboxEventTypes.CORE);
    }

    /**
     * Builds "name=value&..." with both parts URL-encoded. pModel, pOsVer and pSdkVer are skipped
     * because storeEvent adds them. Returns null if any item has an empty name; a null or empty
     * list gives "".
     */
    public static String buildEventValueString(List<AppboxEventItem> list) {
        StringBuilder sb = new StringBuilder();
        if (list != null) {
            for (int i2 = 0; i2 < list.size(); i2++) {
                String name = list.get(i2).getName();
                String value = list.get(i2).getValue();
                if (TextUtils.isEmpty(name)) {
                    Log.e("appbox", "<ET> makeEventTrackingValue: EventValue's name is Empty.");
                    return null;
                }
                if (!name.equals("pModel") && !name.equals("pOsVer") && !name.equals("pSdkVer")) {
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
     * URL-encodes key and value as UTF-8 and joins them with "=". A null value becomes "", e.g.
     * ("a b", null) gives "a+b=". Returns null only if UTF-8 is unsupported.
     */
    public static String encodeKeyValue(String str, String str2) {
        try {
            if (str2 == null) {
                str2 = "";
            }
            return URLEncoder.encode(str, "UTF-8") + "=" + URLEncoder.encode(str2, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("appbox", e.getLocalizedMessage());
            return null;
        }
    }
}
