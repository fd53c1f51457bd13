package jp.quavalor.appbox.marketing.sdk.net;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateFormat;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import jp.quavalor.appbox.core.sdk.AppboxCore;
import jp.quavalor.appbox.core.sdk.exception.InvalidApiResponseException;
import jp.quavalor.appbox.core.sdk.net.BaseSyncApiRequest;
import jp.quavalor.appbox.marketing.sdk.AppboxMessageProvider;
import jp.quavalor.appbox.marketing.sdk.common.MessageUriProvider;
import jp.quavalor.appbox.marketing.sdk.common.PrefsStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * プッシュメッセージの問い合わせをするリクエスト
 */
public class MessageListRequest extends BaseSyncApiRequest<JSONObject> {

    /**
     * 初期化
     * @param context コンテキスト
     * @param trigger トリガー
     */
    public MessageListRequest(final Context context, String trigger) {
        super(context);
        mUrl = String.format("https://users.{appbox-api-domain}/api/v1/messages/android/%s/?density=%s&trigger=%s"
                , AppboxCore.getUserId(context)
                , context.getResources().getDisplayMetrics().density
                , trigger
        );
        // The server's "time" value from the previous response is passed back unchanged.
        final String time_from = PrefsStore.getStringOrNull(context, "appbox_last_message_time");
        if (time_from != null) {
            mUrl += "&time_from=" + time_from;
        }
    }

    /**
     * 指定した文字列がnull、"null"、""(空文字)の場合に"0"を返す
     * @param value 文字列
     * @return 引数の文字列が定義されている場合はその文字列を、定義されていない場合は"0"を返す
     */
    private String nonEmptyOrZero(String value) {
        // optString gives "" for a missing key; both that and the text "null" become "0".
        return !(value == null || value.equals("null") || value.isEmpty()) ? value : "0";
    }

    @Override
    public JSONObject onParseJson(final Context context, final String content) throws JSONException {
        // There is no null or empty check, so an empty body throws JSONException.
        return new JSONObject(content);
    }

    @Override
    public void onProcessResponse(final Context context, final JSONObject json) throws InvalidApiResponseException {
        try {
            // The time is stored once the list is processed, so even an empty list advances
            // time_from, but a list that fails to parse does not.
            final String time = json.getString("time");
            final JSONArray message_array = json.getJSONArray("info_list");
            if (message_array == null || message_array.length() == 0) {
                PrefsStore.putString(context, "appbox_last_message_time", time);
                return;
            }

            final ContentResolver cr = context.getContentResolver();
            final ContentValues values = new ContentValues();

            // 送信日時は日本時間として解析する
            final SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateFormat(context);
            sdf.applyPattern("yyyy/MM/dd HH:mm:ss");
            final TimeZone zone = TimeZone.getTimeZone("Asia/Tokyo");
            sdf.setTimeZone(zone);

            // The array is walked from last to first, so inserts happen in reverse response order.
            for (int i = message_array.length() - 1; i >= 0; i--) {
                final JSONObject message = message_array.getJSONObject(i);
                // One ContentValues is reused for every message and cleared at the end of each
                // pass, so no field carries over.
                values.put("_id", message.getString("id"));
                values.put("type", message.getString("type"));
                values.put("test", message.getString("test"));
                values.put("title", message.getString("title"));
                values.put("content_type", message.getString("content-type"));
                values.put("content", message.getString("content"));
                values.put("url", message.optString("url"));
                values.put("sent", sdf.parse(message.getString("time")).getTime());
                values.put("category", message.optString("category"));
                values.put("pattern_id", nonEmptyOrZero(message.optString("pattern_id")));

                final String selection = "_id = ?";
                final String[] selectionArgs = new String[] { message.getString("id") };
                final Uri message_uri = MessageUriProvider.getMessageUri(context);
                Cursor cursor = context.getContentResolver().query(message_uri, null, selection, selectionArgs, null);
                if (cursor != null) {
                    // Only ids not yet stored are inserted, so read and visible on existing
                    // messages are kept. A null cursor skips the message.
                    if (!cursor.moveToFirst()) {
                        values.put("read", 0);
                        values.put("visible", 1);
                        cr.insert(MessageUriProvider.getMessageUri(context), values);
                    }
                    cursor.close();
                }
                values.clear();
            }
            PrefsStore.putString(context, "appbox_last_message_time", time);

            // The limit is applied once, after all inserts.
            AppboxMessageProvider.limitMessages(context);

            // メッセージの受信を保存する
            PrefsStore.setMessagesReceived(context, true);
        }
        catch (final JSONException e) {
            throw new InvalidApiResponseException(e);
        }
        catch (final ParseException e) {
            throw new InvalidApiResponseException(e);
        }
    }

    @Override
    public String onExecute() throws IOException {
        return get();
    }

}
