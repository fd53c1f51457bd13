/*
 * Asks the users service to issue a user UID by sending the stored ID-creation value as JSON, and
 * returns the user_uid field of the reply. It extends BaseApiRequest directly, so the caller runs
 * execute and then parse itself.
 */
package jp.quavalor.appbox.core.sdk.net;

import android.content.Context;

import java.io.IOException;

import jp.quavalor.appbox.core.sdk.common.AppboxConfig;
import jp.quavalor.appbox.core.sdk.common.AppboxPrefsStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AppboxIdPreRegister API:
 * <p>
 * テナント内でユニークなユーザーID(Appbox User UID)を発行
 */
public class UsersIdPreRegisterApiRequest extends BaseApiRequest<String> {

    public JSONObject body;

    @Override
    public String onExecute() throws IOException {
        return postJson(body);
    }

    @Override
    public String onParseJson(Context context, String responseBody) throws JSONException {
        JSONObject jsonObject = new JSONObject(responseBody);
        // Throws JSONException when user_uid is missing or the body is not a JSON object.
        return jsonObject.getString("user_uid");
    }

    public final void buildBody(Context context) throws JSONException {
        body = new JSONObject();
        String idCreated = AppboxPrefsStore.getString(context, "appbox_user_id_created");
        // A null stored value removes the key, leaving an empty JSON object as the body.
        body.put("id_created", idCreated);
    }
    
    public UsersIdPreRegisterApiRequest(Context context) throws JSONException {
        super(context);
        buildBody(context);
        String clientId = AppboxConfig.getInstance().getTenantId();
        String appboxUserTempId =  AppboxPrefsStore.getUserTempId(context);
        // The path uses the tenant ID and the temporary user ID, while openConnection sees the
        // users host and sends the registered user ID in the header.
        mUrl = String.format(Urls.USERS_ID_PRE_REGISTER_API_URL, clientId, appboxUserTempId);
    }
}
