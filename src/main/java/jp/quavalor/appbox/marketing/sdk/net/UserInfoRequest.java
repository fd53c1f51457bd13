/*
 * Builds a GET for the current user's record, appending an optional suffix to the users path, and
 * parses the body into a JSONObject.
 */
package jp.quavalor.appbox.marketing.sdk.net;

import android.content.Context;

import java.io.IOException;

import jp.quavalor.appbox.core.sdk.AppboxCore;
import jp.quavalor.appbox.core.sdk.net.BaseSyncApiRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザ情報取得リクエスト
 */
public class UserInfoRequest extends BaseSyncApiRequest<JSONObject> {

    public UserInfoRequest(Context context) throws JSONException {
        // An empty suffix leaves the URL as the bare user path.
        this(context, "");
    }

    public UserInfoRequest(Context context, String urlSuffix) throws JSONException {
        super(context);

        mUrl = String.format(
                "https://users.{appbox-api-domain}/api/v1/users/android/%s",
                AppboxCore.getUserId(context));
        // No separator is inserted, so any slash or query mark has to be part of the suffix.
        mUrl += urlSuffix;
    }

    @Override
    public JSONObject onParseJson(Context context, String jsonResponseStr) throws JSONException {
        return new JSONObject(jsonResponseStr);
    }

    @Override
    public String onExecute() throws IOException {
        return get();
    }
}
