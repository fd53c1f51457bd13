/*
 * Helpers for server responses. parseError builds an AppboxError from a JSON error body, and
 * formatDate turns API timestamps into the Japanese display format. Both use only their arguments
 * and the two shared date formats declared here.
 */
package jp.quavalor.appbox.core.sdk.common;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import jp.quavalor.appbox.core.sdk.model.AppboxError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * サーバから取得したレスポンスをパースするクラスです。
 */
public final class ResponseParser {

    /** ローカル用日付書式（api日付書式 -> 表示日付書式） */
    public static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.JAPAN);

    /**
     * Output shape is year, month, day and hours:minutes with the Japanese date markers; seconds
     * from the API value are dropped.
     */
    public static final SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm" , Locale.JAPAN);

    /**
     * エラー情報をパースします。
     * @param response API実行結果（JSON形式）
     * @return エラー情報を含むErrorクラスのインスタンス
     * @throws JSONException パースエラー
     */
    public static AppboxError parseError(final String response) throws JSONException {

        // Null or empty bodies give null without parsing; a non-empty body that is not a JSON
        // object throws JSONException.
        if (response == null || response.isEmpty()) {
            return null;
        }

        // レスポンス情報をパースする
        AppboxError error = null;
        JSONObject jsonResponse = new JSONObject(response);
        String code = jsonResponse.optString("code");
        String title = jsonResponse.optString("title");
        String detail = jsonResponse.optString("detail");
        JSONObject additional = jsonResponse.optJSONObject("additional");
        // optString returns "" for missing keys, so an error is built only when code, title and
        // detail are all present and non-empty; otherwise null. The additional field is optional
        // and may be null.
        if (!TextUtils.isEmpty(code) && !TextUtils.isEmpty(title) && !TextUtils.isEmpty(detail)) {
            error = new AppboxError(code, title, detail, additional);
        }
        return error;
    }

    // 変換できない場合は元の文字列をそのまま返す
    public static String formatDate(String date) {
        String formatDate;
        try {
            // parse reads from the start of the text and ignores anything after the seconds, such
            // as a zone suffix. Text that does not match throws ParseException, and both
            // exceptions fall back to returning the input unchanged.
            Date gotDate = Objects.requireNonNull(ResponseParser.isoDateFormat.parse(date));
            formatDate = ResponseParser.localDateFormat.format(gotDate);
        } catch (ParseException | NullPointerException e) {
            formatDate = date;
        }
        return formatDate;
    }
}
