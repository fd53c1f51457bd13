/*
 * Runs a request on the calling thread and turns the reply into T, with hooks for error and
 * success. syncExecute checks the privacy setting, calls execute, screens the text with
 * checkErrorResponse, parses it with onParseJson, and calls onProcessResponse before returning the
 * parsed value.
 */
package jp.quavalor.appbox.core.sdk.net;

import android.content.Context;

import java.io.IOException;

import jp.quavalor.appbox.core.sdk.AppboxCoreUtil;
import jp.quavalor.appbox.core.sdk.common.AppboxPrefsStore;
import jp.quavalor.appbox.core.sdk.exception.InvalidApiResponseException;
import jp.quavalor.appbox.core.sdk.model.AppboxError;

import org.json.JSONException;

/******************************************************************************
 *
 * Sync Request（同期）
 *
 *******************************************************************************/
public abstract class BaseSyncApiRequest<T> extends BaseApiRequest<T> {

    public BaseSyncApiRequest(Context context) {
        super(context);
    }

    /**
     * Response時にErrorとみなした場合の処理を定義します。
     * @param context 実行Context <br>
     * @param error エラーレスポンスオブジェクト
     */
    public void onProcessError(Context context, AppboxError error) {}

    /**
     * Response成功時の処理を定義します。
     * @param context 実行Context <br>
     * @param responseBody 変換済みの受信後の処理の独自定義データ
     */
    public void onProcessResponse(Context context, T responseBody) throws InvalidApiResponseException {}

    /**
     * A privacy restriction throws before any network call. onProcessError runs before the error
     * exception is thrown. onProcessResponse runs only after an error-free, parsed reply, so
     * subclasses can save state there.
     */
    public T syncExecute() throws IOException{
        if (AppboxPrefsStore.isPrivacyRestricted(mContext)) {
            throw new InvalidApiResponseException("Privacy Control Denied");
        }

        String response = execute();
        T responseBody;
        try {
            AppboxError error = AppboxCoreUtil.checkErrorResponse(response);
            if (error != null) {
                onProcessError(mContext, error);
                // The message joins code and detail with a colon; code 5 with detail bad gives
                // 5:bad.
                throw new InvalidApiResponseException(error.code + ":"+ error.detail);
            }
            responseBody = onParseJson(mContext, response);
        }catch (JSONException e) {
            // Parse failures are wrapped, so callers see InvalidApiResponseException for both
            // error replies and bad JSON.
            throw new InvalidApiResponseException(e);
        }
        onProcessResponse(mContext, responseBody);
        return responseBody;
    }
}
