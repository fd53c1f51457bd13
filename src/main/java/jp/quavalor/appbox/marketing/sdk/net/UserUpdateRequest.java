/*
 * Sends changed user attributes to the user endpoint with a PATCH and keeps a local snapshot of
 * the push and location flags last sent. Constructors fill the payload first and then call
 * buildRequest, which adds the stored wake-up time, precomputes the merged snapshot and sets the
 * URL. The snapshot is written to PrefsStore only in onProcessResponse. On the error code handled
 * in onProcessError, it either broadcasts an action or deactivates AppboxManager, depending on
 * useBroadcast.
 */
package jp.quavalor.appbox.marketing.sdk.net;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.List;

import jp.quavalor.appbox.core.sdk.AppboxCore;
import jp.quavalor.appbox.core.sdk.common.AppboxCorePrefs;
import jp.quavalor.appbox.core.sdk.exception.InvalidApiResponseException;
import jp.quavalor.appbox.core.sdk.model.AppboxError;
import jp.quavalor.appbox.core.sdk.net.BaseSyncApiRequest;
import jp.quavalor.appbox.marketing.sdk.common.AppUtils;
import jp.quavalor.appbox.marketing.sdk.common.KeyValuePair;
import jp.quavalor.appbox.marketing.sdk.common.PLog;
import jp.quavalor.appbox.marketing.sdk.common.PrefsStore;
import jp.quavalor.appbox.marketing.sdk.manager.AppboxManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザ情報更新リクエスト
 */
public class UserUpdateRequest extends BaseSyncApiRequest<JSONObject> {

    /**
     * Stays false for the single-key constructor and the two-argument list constructor.
     */
    private boolean useBroadcast = false;

    private JSONObject payload = new JSONObject();

    private String oldSendValue;

    public UserUpdateRequest(Context context, String key, Object value) throws JSONException {
        super(context);
        putValue(key, value);
        buildRequest(context);
    }

    public UserUpdateRequest(Context context, List<KeyValuePair> keyValuePairs) throws JSONException {
        this(context, keyValuePairs, false);
    }

    public UserUpdateRequest(Context context, List<KeyValuePair> keyValuePairs, boolean useBroadcast) throws JSONException {
        super(context);

        this.useBroadcast = useBroadcast;

        if (null != keyValuePairs) {
            for (KeyValuePair pair : keyValuePairs) {
                // JSONObject.put overwrites, so a key repeated in the list keeps its last value; a
                // null list sends only the wake-up time.
                putValue(pair.first, pair.second);
            }
        }

        buildRequest(context);
    }

    // 直前の送信データとマージする
    // 送信しないデータにあったとしても過去のデータとして残す
    private void mergeOldSendValue(Context context, JSONObject payload) throws JSONException {

        if (null == payload) {
            return;
        }

        String oldPayloadStr = PrefsStore.getStringOrNull(context, "appbox_old_send_value");
        JSONObject oldPayload = new JSONObject();
        if (!TextUtils.isEmpty(oldPayloadStr)) {
            // A stored string that is not valid JSON throws here and aborts construction of the
            // request.
            oldPayload = new JSONObject(oldPayloadStr);
        }

        // Only push_enabled and location_enabled are copied, so other payload keys never enter the
        // snapshot; for example, stored {"push_enabled":true} plus a payload with location_enabled
        // false gives {"push_enabled":true,"location_enabled":false}.
        if (payload.has("push_enabled")) {
            oldPayload.put("push_enabled", payload.get("push_enabled"));
        }
        if (payload.has("location_enabled")) {
            oldPayload.put("location_enabled", payload.get("location_enabled"));
        }

        oldSendValue = oldPayload.toString();
    }

    @Override
    public JSONObject onParseJson(Context context, String jsonResponseStr) throws JSONException {
        // The response body is never parsed, and onProcessResponse does not read its response
        // argument.
        return null;
    }

    void putLatestWakeUpTime(Context context) throws JSONException {
        String latestWakeup = AppboxCorePrefs.getLastWakeUpTime(context);
        if (latestWakeup == null) {
            // "0" is sent when no wake-up time has been stored yet.
            latestWakeup = "0";
        }
        payload.put("latest_wakeup_time", latestWakeup);
    }

    void putValue(String key, Object value) throws JSONException {
        // With org.json, a null value removes the key instead of storing null.
        payload.put(key, value);
    }

    void buildRequest(Context context) throws JSONException {
        // Runs after the constructor's putValue calls, so the snapshot sees the caller's values;
        // values put afterwards are sent but not merged.
        putLatestWakeUpTime(context);
        mergeOldSendValue(context, payload);

        mUrl = String.format("https://users.{appbox-api-domain}/api/v1/users/android/%s", AppboxCore.getUserId(context));
    }

    @Override
    public void onProcessResponse(Context context, JSONObject response) throws InvalidApiResponseException {
        if (!TextUtils.isEmpty(oldSendValue)) {
            // The snapshot is saved only in this hook, so the stored flags change only when a
            // response is processed.
            PrefsStore.putString(context, "appbox_old_send_value", oldSendValue);
        }
    }

    @Override
    public String onExecute() throws IOException {
        return patch(payload);
    }

    @Override
    public void onProcessError(Context context, AppboxError error) {
        PLog.e("UsersUpdateApiRequest errorCode: " + error.code);
        // Any other error code is only logged.
        if (error.code.equals("E22049")) {
            if (useBroadcast) {
                AppUtils.sendBroadcast(context, "jp.quavalor.appbox.marketing.sdk.action.GET_TIME_STAMP");
            } else {
                AppboxManager.setActive(context, false);
            }
        }
    }
}
