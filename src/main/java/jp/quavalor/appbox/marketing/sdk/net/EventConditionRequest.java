package jp.quavalor.appbox.marketing.sdk.net;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import jp.quavalor.appbox.core.sdk.AppboxCore;
import jp.quavalor.appbox.core.sdk.exception.InvalidApiResponseException;
import jp.quavalor.appbox.core.sdk.net.BaseSyncApiRequest;
import jp.quavalor.appbox.marketing.sdk.common.AppUtils;
import jp.quavalor.appbox.marketing.sdk.common.PLog;
import jp.quavalor.appbox.marketing.sdk.common.PrefsStore;
import jp.quavalor.appbox.marketing.sdk.event.EventDbHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * イベントアクションの条件取得APIと通信するリクエスト
 */
public class EventConditionRequest extends BaseSyncApiRequest<JSONObject> {

    /**
     * 初期化
     * @param context   コンテキスト
     */
    public EventConditionRequest(final Context context) {
        super(context);
        mUrl = String.format("https://event-action.{appbox-api-domain}/v1/condition/android/%s", AppboxCore.getAppId());

        // 設定からタイムアウト値を取得
        long timeout;
        // The setting is read in whole seconds, and only values from 5 to 60 are accepted. "30"
        // gives 30000 ms, while "90" or "abc" falls back to 10000 ms.
        final String timeout_str = AppUtils.getSetting(context, "appbox_eventaction_timeout");
        if (timeout_str != null) {
            try {
                final int val = Integer.valueOf(timeout_str);
                if (5 <= val && val <= 60) {
                    timeout = val * 1000L;
                }
                else {
                    // デフォルト値
                    timeout = 10000L;
                }
            }
            catch (final NumberFormatException e) {
                PLog.e(e);
                // デフォルト値
                timeout = 10000L;
            }
        }
        else {
            // デフォルト値
            timeout = 10000L;
        }
        // The same value is used for both the connect and socket timeouts. The largest value,
        // 60000 ms, fits easily in an int.
        mTimeoutConnection = (int) timeout;
        mTimeoutSocket = (int) timeout;
    }

    @Override
    public JSONObject onParseJson(final Context context, final String content) throws JSONException {
        // A null or empty body gives null, which onProcessResponse treats as nothing to store.
        if (content != null && !content.isEmpty()) {
            return new JSONObject(content);
        }
        return null;
    }

    @Override
    public void onProcessResponse(final Context context, final JSONObject json) throws InvalidApiResponseException {
        if (json == null) {
            return;
        }

        // conditions取得
        final List<ContentValues> list_condition = new ArrayList<ContentValues>();
        final List<ContentValues> list_condition_period = new ArrayList<ContentValues>();
        final List<Long> list_condition_id = new ArrayList<Long>();
        try {
            final JSONArray conditions = json.getJSONArray("conditions");
            // An empty conditions array returns before any DB access, so stored conditions and
            // periods stay as they were.
            if (conditions == null || conditions.length() == 0) {
                return;
            }

            // The start and end values must carry a numeric offset such as +0900. A ParseException
            // is rethrown and rejects the whole response.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            for (int i = 0, length = conditions.length(); i < length; i++) {
                final JSONObject condition = conditions.getJSONObject(i);

                final ContentValues value = new ContentValues();
                final long condition_id = condition.getLong("condition_id");
                value.put("condition_id", condition_id);
                value.put("max_total_count", condition.getInt("max_total_count"));
                value.put("max_total_count_per_day", condition.getInt("max_total_count_per_day"));
                value.put("category", condition.getString("category"));
                value.put("target", condition.getString("target"));
                value.put("is_active", condition.getBoolean("is_active") ? 1 : 0);

                // イベント名を「"名前","名前"」の形式で連結
                final JSONObject trigger = condition.getJSONObject("trigger");
                final JSONArray event_names = trigger.getJSONArray("event_name");
                final StringBuilder buf_event_name = new StringBuilder();
                for (int j = 0; j < event_names.length(); j++) {
                    // For example, ["open","buy"] is stored as "open","buy" and an empty array as
                    // an empty string.
                    buf_event_name.append("\"").append(event_names.get(j).toString()).append("\"");
                    if (j + 1 < event_names.length()) {
                        buf_event_name.append(",");
                    }
                }
                value.put("event_name", buf_event_name.toString());
                list_condition.add(value);

                // 期間(start/end)をミリ秒に変換
                final JSONArray periods = trigger.getJSONArray("period");
                // Every period is parsed before any write. One bad date aborts the whole response,
                // and nothing is written.
                for (int k = 0; k < periods.length(); k++) {
                    final JSONObject period = periods.getJSONObject(k);

                    final ContentValues val_period = new ContentValues();
                    try {
                        final long begin = sdf.parse(period.getString("start")).getTime();
                        final long end = sdf.parse(period.getString("end")).getTime();
                        val_period.put("condition_id", condition_id);
                        val_period.put("start_time", begin);
                        val_period.put("end_time", end);
                        list_condition_period.add(val_period);
                    }
                    catch (final ParseException e) {
                        throw new InvalidApiResponseException(e);
                    }
                }

                // Each id is collected so that every received condition gets a condition_count
                // row.
                list_condition_id.add(condition_id);
            }
        }
        catch (final JSONException e) {
            throw new InvalidApiResponseException(e);
        }

        SQLiteDatabase db = null;
        try {
            // DBに保存(取得したconditionを保存しつつ、既にDBにあってAPIから取得しなかったcondition情報は残す)
            db = EventDbHelper.getWritableDatabase(context);
            // All writes share one transaction. On SQLiteException it is ended without
            // setTransactionSuccessful, so every table keeps its previous contents.
            db.beginTransaction();
            for (final ContentValues val: list_condition) {
                // Replace overwrites only rows whose condition_id is in this response. Conditions
                // missing from the response keep their rows.
                db.replaceOrThrow("condition", null, val);
            }
            // Unlike conditions, periods are fully replaced, so a condition absent from this
            // response keeps no period rows.
            db.delete("condition_period", null, null);
            for (final ContentValues val: list_condition_period) {
                db.insertOrThrow("condition_period", null, val);
            }
            for (final Long condition_id: list_condition_id) {
                // INSERT OR IGNORE leaves existing counts untouched and only adds a row for new
                // ids. condition_id is a long, so only digits are concatenated.
                db.execSQL("INSERT OR IGNORE INTO condition_count (condition_id) VALUES (" + condition_id + ")");
            }
            db.setTransactionSuccessful();
        } catch (final SQLiteException e) {
            PLog.e(e);
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }

    @Override
    public String onExecute() throws IOException {
        return get();
    }

    @Override
    public void putLastModified(HttpURLConnection connection) {
        super.putLastModified(connection);
        final long lastModified = connection.getLastModified();
        // A value of 0 means the response had no Last-Modified header. In that case the previously
        // stored value is kept.
        if (lastModified == 0) {
            return;
        }
        PLog.d("event-action lastModified :" + lastModified);
        PrefsStore.putLong(mContext, "appbox_last_modified_event_action_condition", lastModified);
    }

    @Override
    public void setIfModifiedSince(HttpURLConnection connection) {
        super.setIfModifiedSince(connection);
        // This is the value stored by putLastModified, sent back as If-Modified-Since.
        final long ifModified = PrefsStore.getLong(mContext, "appbox_last_modified_event_action_condition");
        PLog.d("event-action ifModified :" + ifModified);
        connection.setIfModifiedSince(ifModified);
    }

}
