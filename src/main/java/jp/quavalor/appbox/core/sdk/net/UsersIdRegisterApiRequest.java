/*
 * Registers a given user ID with the users service through an empty POST, and stores the reply's
 * latest_wakeup_time for later update requests.
 */
package jp.quavalor.appbox.core.sdk.net;

import android.content.Context;

import java.io.IOException;

import jp.quavalor.appbox.core.sdk.common.AppboxConfig;
import jp.quavalor.appbox.core.sdk.common.AppboxPrefsStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AppboxIdRegister API:
 * <p>
 * ユーザーIDを登録し、レスポンスのlatest_wakeup_timeを保存
 */
public class UsersIdRegisterApiRequest extends BaseApiRequest<Boolean> {

    @Override
    public String onExecute() throws IOException {
        return postJson(null);
    }

    @Override
    public Boolean onParseJson(Context context, String responseBody) throws JSONException {
        // If latest_wakeup_time is missing, getString throws before anything is stored, so the old
        // value stays.
        JSONObject jsonObject = new JSONObject(responseBody);
        AppboxPrefsStore.putString(context,
                "appbox_latest_wakeup_time", jsonObject.getString("latest_wakeup_time"));
        // Never returns false; a failure shows only as an exception.
        return true;
    }

    public UsersIdRegisterApiRequest(Context context, String userId) throws JSONException {
        super(context);
        String clientId = AppboxConfig.getInstance().getTenantId();
        mUrl = String.format(Urls.USERS_ID_REGISTER_API_URL, clientId, userId);
    }
}
