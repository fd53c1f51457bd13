/*
 * Downloads the app's trigger list with a conditional GET and mirrors it into the local "wifi" and
 * "ibeacon" tables. The response hash is compared with the one saved in PrefsStore, so an
 * unchanged list leaves the database alone. Otherwise each watch entry becomes a ContentValues
 * row, and both tables are cleared and refilled in one transaction. The Last-Modified value of
 * each response is saved and sent back as If-Modified-Since on the next fetch.
 */
package jp.quavalor.appbox.marketing.sdk.net;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import jp.quavalor.appbox.core.sdk.AppboxCore;
import jp.quavalor.appbox.core.sdk.exception.InvalidApiResponseException;
import jp.quavalor.appbox.core.sdk.net.BaseSyncApiRequest;
import jp.quavalor.appbox.marketing.sdk.common.DbInsertHelper;
import jp.quavalor.appbox.marketing.sdk.common.PLog;
import jp.quavalor.appbox.marketing.sdk.common.PrefsStore;
import jp.quavalor.appbox.marketing.sdk.device.DeviceDatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * トリガーリストGETリクエスト
 */
public class TriggerListRequest extends BaseSyncApiRequest<JSONObject> {

    public TriggerListRequest(Context context) {
        super(context);
        mUrl = String.format(
                "https://static.{appbox-api-domain}/api/v1/trigger/android/%s.json",
                AppboxCore.getAppId());
    }

    @Override
    public JSONObject onParseJson(Context context, String jsonResponseStr) throws JSONException {
        // A null or empty body yields null instead of a JSONException, and onProcessResponse
        // treats a null object as nothing to do.
        if(null == jsonResponseStr || jsonResponseStr.isEmpty()) {
            return null;
        }
        return new JSONObject(jsonResponseStr);
    }

    @Override
    public void onProcessResponse(Context context, JSONObject jsonResponse)
            throws InvalidApiResponseException {

        // The outer catch of Throwable hands every exception to rethrow, which throws it
        // unchanged, so InvalidApiResponseException and unchecked errors reach the caller as they
        // are.
        try {
            if (jsonResponse == null) {
                return;
            }

            // レスポンスのハッシュ
            String triggerListHash;

            // 前回取得時のハッシュ
            String oldTriggerListHash;

            List<ContentValues> wifiCvList = new ArrayList<ContentValues>();
            List<ContentValues> ibeaconCvList = new ArrayList<ContentValues>();

            try {
                triggerListHash = jsonResponse.getString("hash");
                oldTriggerListHash = PrefsStore.getStringOrNull(context, "appbox_last_trigger_list_hash");

                // TextUtils.equals accepts null, and a stored null never equals the hash read by
                // getString, so the list is processed whenever no hash has been saved.
                if(TextUtils.equals(triggerListHash, oldTriggerListHash)) {
                    return;
                }

                JSONArray infoArr = jsonResponse.getJSONArray("infos");
                for (int i = 0, len = infoArr.length(); i < len; i++) {
                    JSONObject info = infoArr.getJSONObject(i);
                    // Every watch row carries its parent info_id, so one info with three watches
                    // yields three rows.
                    long infoId = info.getLong("info_id");
                    JSONArray watchArr = info.getJSONArray("watch");
                    for(int j = 0, cnt = watchArr.length(); j < cnt; j++) {
                        JSONObject watch = watchArr.getJSONObject(j);
                        String type = watch.getString("type");
                        ContentValues cv = new ContentValues();
                        cv.put("info_id", infoId);
                        // For types other than "WiFi" and "iBeacon" the ContentValues is built but
                        // never added, so those watches are skipped.
                        if (type.equals("WiFi")) {
                            if (watch.has("essid")) {
                                cv.put("essid", watch.getString("essid"));
                            }

                            if (watch.has("bssid")) {
                                // BSSIDs are stored lower-cased, so "AA:BB" becomes "aa:bb".
                                String bssid = watch.getString("bssid").toLowerCase();
                                cv.put("bssid", bssid);
                            }

                            // A missing rssi is stored as -1000 rather than left empty.
                            int rssi = (watch.has("rssi")) ? watch.getInt("rssi") : -1000;
                            cv.put("rssi", rssi);
                            wifiCvList.add(cv);
                        }

                        if (type.equals("iBeacon")) {
                            // uuid is required for iBeacon: getString throws when it is absent,
                            // which ends parsing before the database is touched, while major and
                            // minor are optional and kept as strings.
                            String uuid = watch.getString("uuid").toLowerCase();
                            cv.put("uuid", uuid);

                            if (watch.has("major")) {
                                cv.put("major", watch.getString("major"));
                            }
                            if (watch.has("minor")) {
                                cv.put("minor", watch.getString("minor"));
                            }

                            int rssi = (watch.has("rssi")) ? watch.getInt("rssi") : -1000;
                            cv.put("rssi", rssi);
                            ibeaconCvList.add(cv);
                        }
                    }
                }

            } catch (JSONException e) {
                // Any malformed field stops here, so a partly read list never replaces the stored
                // tables.
                throw new InvalidApiResponseException(e);
            }

            SQLiteDatabase db = null;
            try {
                db = DeviceDatabaseHelper.getDatabase(context);
                db.beginTransaction();

                // The deletes and inserts share one transaction, so a failure between them rolls
                // back to the old rows.
                db.delete("wifi", null, null);
                db.delete("ibeacon", null, null);
                DbInsertHelper.insertAll(db, "wifi", wifiCvList);
                DbInsertHelper.insertAll(db, "ibeacon", ibeaconCvList);

                db.setTransactionSuccessful();
                // The hash is saved only after the inserts succeed; a SQLiteException raised
                // earlier is logged and swallowed, the transaction rolls back, and the unchanged
                // stored hash makes the next response be processed again.
                PrefsStore.putString(context, "appbox_last_trigger_list_hash", triggerListHash);

            } catch (SQLiteException e) {
                PLog.e(e);

            } finally {
                if (db != null) {
                    // endTransaction commits only when setTransactionSuccessful was reached;
                    // otherwise the deletes are undone.
                    db.endTransaction();
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public String onExecute() throws IOException {
        return get();
    }

    @Override
    public void putLastModified(HttpURLConnection urlConnection) {
        super.putLastModified(urlConnection);

        // getLastModified returns 0 when the header is missing, and that 0 is not saved, so the
        // previous value is kept.
        long lastModified = urlConnection.getLastModified();
        if (lastModified == 0) {
            return;
        }

        PLog.d("triggerlist lastModified :" + lastModified);
        PrefsStore.putLong(mContext, "appbox_last_modified_trigger_list", lastModified);
    }

    @Override
    public void setIfModifiedSince(HttpURLConnection urlConnection) {
        super.setIfModifiedSince(urlConnection);

        // The millisecond value saved by putLastModified is sent back as the If-Modified-Since
        // header.
        long ifModifiedSince = PrefsStore.getLong(mContext, "appbox_last_modified_trigger_list");
        PLog.d("triggerlist ifModified :" + ifModifiedSince);
        urlConnection.setIfModifiedSince(ifModifiedSince);
    }

    // 例外をそのまま再送出する
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The generic cast lets a checked Throwable leave a method that does not declare it; at
        // the call site T is inferred as RuntimeException, and the declared return value is never
        // produced.
        throw (T) thrown;
    }

}
