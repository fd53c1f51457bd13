/*
 * Fetches the server timestamp for the stored user with a synchronous GET. It saves the time field
 * under the same key that UsersIdRegisterApiRequest writes and UsersUpdateApiRequest reads.
 */
package jp.quavalor.appbox.core.sdk.net;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import jp.quavalor.appbox.core.sdk.common.AppboxConfig;
import jp.quavalor.appbox.core.sdk.common.AppboxPrefsStore;
import jp.quavalor.appbox.core.sdk.exception.InvalidApiResponseException;
import jp.quavalor.appbox.core.sdk.manager.AppboxPreferenceHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * タイムスタンプAPI
 */
public class UsersTimestampApiRequest extends BaseSyncApiRequest<JSONObject> {

    @Override
    public String onExecute() throws IOException {
        return get();
    }

    @Override
    public JSONObject onParseJson(Context context, String responseBody) throws JSONException {
        // Text that is not a JSON object throws JSONException, which syncExecute wraps.
        return new JSONObject(responseBody);
    }

    @Override
    public void onProcessResponse(Context context, JSONObject responseBody) throws InvalidApiResponseException {
        super.onProcessResponse(context, responseBody);
        // A reply without a time field is logged and turned into InvalidApiResponseException, and
        // the stored time stays unchanged.
        try {
            AppboxPrefsStore.putString(context,
                    "appbox_latest_wakeup_time", responseBody.getString("time"));
        } catch (JSONException e) {
            Log.e("appbox", e.getLocalizedMessage());
            throw new InvalidApiResponseException(e);
        }
    }

    public UsersTimestampApiRequest(Context context) throws JSONException {
        super(context);
        String appboxUserId = AppboxPreferenceHelper.getUserId(context);
        // The path holds the tenant ID and then the user ID; a null user ID is formatted as null.
        mUrl = String.format(Urls.USERS_TIMESTAMP_API_URL, AppboxConfig.getInstance().getTenantId(), appboxUserId);
    }
}
