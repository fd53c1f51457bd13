/*
 * Sends a PATCH of user settings, such as the push and location flags, together with the last
 * stored wakeup time to the users service. The constructor fills params from the pairs and then
 * calls buildRequest. That call adds latest_wakeup_time, prepares a merged copy of the flags in
 * pendingSendValue and sets the URL. onProcessResponse stores that copy as appbox_old_send_value;
 * syncExecute reaches it only after a reply with no error.
 */
package jp.quavalor.appbox.core.sdk.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import jp.quavalor.appbox.core.sdk.common.AppboxPrefsStore;
import jp.quavalor.appbox.core.sdk.common.EnabledPair;
import jp.quavalor.appbox.core.sdk.exception.InvalidApiResponseException;
import jp.quavalor.appbox.core.sdk.model.AppboxError;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersUpdateApiRequest extends BaseSyncApiRequest<JSONObject> {

    public static final String PARAM_PUSH = "push_enabled";
    public static final String PARAM_LOCATION = "location_enabled";
    public static final String PARAM_ENABLE = "enabled";

    /**
     * Request body; a later put under an existing key overwrites the earlier value, so
     * buildRequest's latest_wakeup_time replaces any pair with that name.
     */
    public final JSONObject params = new JSONObject();
    /**
     * Set by buildRequest and saved by onProcessResponse; a null or empty value means nothing is
     * saved.
     */
    public String pendingSendValue;

    @Override
    public String onExecute() throws IOException {
        return patch(params);
    }

    @Override
    public JSONObject onParseJson(Context context, String responseBody) throws JSONException {
        // The reply is ignored, so onProcessResponse receives null.
        return null;
    }

    /**
     * Response時にErrorとみなした場合の処理を定義します。
     * @param context 実行Context
     * @param error エラーレスポンスオブジェクト
     */
    @Override
    public void onProcessError(Context context, AppboxError error) {
        super.onProcessError(context, error);
        Log.e("appbox", "UsersUpdateApiRequest errorCode: "+error.code);
    }

    @Override
    public void onProcessResponse(Context context, JSONObject responseBody) throws InvalidApiResponseException {
        super.onProcessResponse(context, responseBody);
        if (!TextUtils.isEmpty(pendingSendValue)) {
            AppboxPrefsStore.putString(context, "appbox_old_send_value", pendingSendValue);
        }
    }

    public final void buildRequest(Context context) throws JSONException {
        String lastWakeupTime = AppboxPrefsStore.getString(context, "appbox_latest_wakeup_time");
        // A wakeup time never stored by the timestamp or register requests is sent as the string
        // 0.
        if (lastWakeupTime == null){
            lastWakeupTime = "0";
        }
        this.putParam("latest_wakeup_time", lastWakeupTime);

        if (params != null) {
            String oldSendValue = AppboxPrefsStore.getString(context, "appbox_old_send_value");
            JSONObject oldParams = new JSONObject();
            if (!TextUtils.isEmpty(oldSendValue)) {
                // Invalid stored JSON throws JSONException out of the constructor.
                oldParams = new JSONObject(oldSendValue);
            }

            // Example: stored {"push_enabled":true,"location_enabled":false} plus a request with
            // push_enabled false gives {"push_enabled":false,"location_enabled":false}; keys not
            // sent keep their stored values.
            if (params.has(UsersUpdateApiRequest.PARAM_PUSH)) {
                oldParams.put(UsersUpdateApiRequest.PARAM_PUSH, params.get(UsersUpdateApiRequest.PARAM_PUSH));
            }
            if (params.has(UsersUpdateApiRequest.PARAM_LOCATION)) {
                oldParams.put(UsersUpdateApiRequest.PARAM_LOCATION, params.get(UsersUpdateApiRequest.PARAM_LOCATION));
            }
            pendingSendValue = oldParams.toString();
        }

        String appboxUserId = AppboxPrefsStore.getUserId(context);
        // The user ID comes from AppboxPrefsStore, and because of the users host openConnection
        // sends the same registered ID in the header.
        mUrl = String.format(Urls.USERS_UPDATE_API_URL, appboxUserId);
    }

    public final void putParam(String name, Object value) throws JSONException {
        params.put(name, value);
    }

    public UsersUpdateApiRequest(Context context, List<EnabledPair> values) throws JSONException {
        super(context);
        // A null list sends only latest_wakeup_time. Params added through putParam after
        // construction are sent but are left out of pendingSendValue.
        if (values != null) {
            for (EnabledPair value : values) {
                putParam(value.first, value.second);
            }
        }
        // Must follow the loop, since the merge reads push and location from params.
        buildRequest(context);
    }
}
