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
import jp.quavalor.appbox.marketing.sdk.event.WhitelistDbHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ホワイトリスト取得APIと通信するリクエスト
 */
public class WhitelistRequest extends BaseSyncApiRequest<JSONObject> {

    /**
     * 初期化
     * @param context   コンテキスト
     */
    public WhitelistRequest(final Context context) {
        super(context);
        // URLはSTATICを指定する
        mUrl = String.format("https://static.{appbox-api-domain}/api/v1/event/whitelist/android/%s.json", AppboxCore.getAppId());
    }

    @Override
    public JSONObject onParseJson(final Context context, final String content) throws JSONException {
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

        String hash;
        final List<ContentValues> list = new ArrayList<ContentValues>();
        try {
            hash = json.getString("hash");
            // 前回取得時と同じhashならDB更新不要
            if (TextUtils.equals(hash, PrefsStore.getStringOrNull(context, "appbox_last_whitelist_hash"))) {
                return;
            }

            final JSONArray whitelist_array = json.getJSONArray("whitelist");
            for (int i = 0, length = whitelist_array.length(); i < length; i++) {
                final JSONObject whitelistJson = whitelist_array.getJSONObject(i);
                final String type = whitelistJson.getString("type");

                final ContentValues value = new ContentValues();
                // BSSID and iBeacon names are lowercased, but ESSID keeps its case. The type
                // suffix is never lowercased, so "AA:BB_BSSID" becomes "aa:bb_BSSID".
                if (type.equals("BSSID") || type.equals("iBeacon")) {
                    // name_typeは小文字化
                    value.put("name_type", whitelistJson.getString("name").toLowerCase() + "_" + type);
                }
                else if (type.equals("ESSID")) {
                    value.put("name_type", whitelistJson.getString("name") + "_" + type);
                }
                else {
                    // Unknown types are skipped silently rather than rejecting the response.
                    continue;
                }
                value.put("rssi", whitelistJson.getInt("rssi"));
                value.put("rssi_out", whitelistJson.getInt("rssi_out"));

                list.add(value);
            }
        }
        catch (final JSONException e) {
            throw new InvalidApiResponseException(e);
        }

        SQLiteDatabase db = null;
        try {
            db = WhitelistDbHelper.getWritableDatabase(context);
            db.beginTransaction();
            // The whole table is replaced, so a whitelist array with no known types empties it.
            db.delete("whitelist", null, null);
            DbInsertHelper.insertAll(db, "whitelist", list);
            db.setTransactionSuccessful();

            // 更新完了後hashを保存
            PrefsStore.putString(context, "appbox_last_whitelist_hash", hash);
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
        // A value of 0 means no Last-Modified header was present, so the stored value is kept.
        if (lastModified == 0) {
            return;
        }
        PLog.d("whitelist lastModified :" + lastModified);
        PrefsStore.putLong(mContext, "appbox_last_modified_white_list", lastModified);
    }

    @Override
    public void setIfModifiedSince(HttpURLConnection connection) {
        super.setIfModifiedSince(connection);
        // This is the value stored by putLastModified, sent back as If-Modified-Since.
        final long ifModified = PrefsStore.getLong(mContext, "appbox_last_modified_white_list");
        PLog.d("whitelist ifModified :" + ifModified);
        connection.setIfModifiedSince(ifModified);
    }

}
