/*
 * Reports nearby-device trigger events for this app and user with a JSON POST, then records the
 * server's verdict for each trigger locally. The payload lists each info id with its event plus a
 * timestamp in Asia/Tokyo time, is built once in the constructor and is posted by onExecute.
 * onProcessResponse writes "sent" entries to the sent table and "do_not_retry" entries, with a
 * start/end window, to do_not_retry, all in one transaction.
 */
package jp.quavalor.appbox.marketing.sdk.net;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.format.DateFormat;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import jp.quavalor.appbox.core.sdk.AppboxCore;
import jp.quavalor.appbox.core.sdk.exception.InvalidApiResponseException;
import jp.quavalor.appbox.core.sdk.net.BaseSyncApiRequest;
import jp.quavalor.appbox.marketing.sdk.common.PLog;
import jp.quavalor.appbox.marketing.sdk.device.DeviceDatabaseHelper;
import jp.quavalor.appbox.marketing.sdk.device.NearbyDevice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * トリガーレポートAPI
 */
public class TriggerReportRequest extends BaseSyncApiRequest<JSONObject> {

    private JSONObject payload;

    public TriggerReportRequest(Context context, HashMap<Long, NearbyDevice> deviceList)
            throws JSONException {

        super(context);

        JSONArray triggerArr = new JSONArray();
        // One trigger object per map entry; because the keys are info ids, each id appears at most
        // once, and an empty map sends an empty triggers array.
        for (Map.Entry<Long, NearbyDevice> entry : deviceList.entrySet()) {
            JSONObject trigger = new JSONObject();
            trigger.put("info_id", entry.getKey());
            trigger.put("event", entry.getValue().getEvent());
            triggerArr.put(trigger);
        }

        payload = new JSONObject();
        payload.put("triggers", triggerArr);
        // The timestamp is taken when the request is constructed, not when it is posted, so a
        // delayed send still carries the construction time.
        payload.put("timestamp", formatTimestamp());

        mUrl = String.format(
                "https://users.{appbox-api-domain}/api/v1/trigger/android/%s/%s/",
                AppboxCore.getAppId(),
                AppboxCore.getUserId(context));
    }

    protected String formatTimestamp() {
        // The Asia/Tokyo calendar makes the formatted fields Japan time, whatever the device's own
        // zone is.
        final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        return DateFormat.format("yyyy/MM/dd kk:mm:ss", c).toString();
    }

    @Override
    public JSONObject onParseJson(Context context, String jsonResponseStr) throws JSONException {
        return new JSONObject(jsonResponseStr);
    }

    @Override
    public void onProcessResponse(Context context, JSONObject jsonResponse)
            throws InvalidApiResponseException {

        try {
            SQLiteDatabase db = null;
            try {
                db = DeviceDatabaseHelper.getDatabase(context);
                db.beginTransaction();

                // A missing "processed" array or a bad entry throws JSONException, which is
                // converted below; the transaction is then never marked successful, so rows
                // written earlier in the loop are rolled back too.
                JSONArray processedArr = jsonResponse.getJSONArray("processed");
                for (int i = 0, len = processedArr.length(); i < len; i++) {
                    JSONObject processed = processedArr.getJSONObject(i);

                    ContentValues cv = new ContentValues();
                    cv.put("info_id", processed.getLong("info_id"));

                    String status = processed.getString("status");

                    String table;
                    if ("sent".equals(status)) {
                        table = "sent";

                    } else if ("do_not_retry".equals(status)) {
                        table = "do_not_retry";
                        // The interval is in seconds; multiplying by 1000L widens to long before
                        // the product, so 3600 gives end = now + 3,600,000 ms without int
                        // overflow.
                        long now = System.currentTimeMillis();
                        cv.put("start", now);
                        cv.put("end", now + processed.getInt("interval") * 1000L);

                    } else {
                        // Statuses other than "sent" and "do_not_retry" leave the database
                        // unchanged.
                        continue;
                    }

                    // replaceOrThrow throws on a failed write instead of returning -1, so one bad
                    // row ends the loop and the rollback discards the whole batch.
                    db.replaceOrThrow(table, null, cv);
                }

                db.setTransactionSuccessful();

            } catch (SQLiteException e) {
                PLog.e(e);

            } catch (JSONException e) {
                throw new InvalidApiResponseException(e);

            } finally {
                if (db != null) {
                    db.endTransaction();
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public synchronized String onExecute() throws IOException {
        // The same payload object is posted on every call.
        return postJson(payload);
    }

    // 例外をそのまま再送出する
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
