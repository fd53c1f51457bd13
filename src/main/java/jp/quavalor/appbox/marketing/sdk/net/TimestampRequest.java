/*
 * Fetches the server timestamp for this app and user with a GET and stores its "time" field as the
 * last wake-up time in AppboxCorePrefs. onExecute issues the call, onParseJson turns the body into
 * a JSONObject, and onProcessResponse writes the value, which UserUpdateRequest later reads into
 * latest_wakeup_time.
 */
package jp.quavalor.appbox.marketing.sdk.net;

import android.content.Context;

import java.io.IOException;

import jp.quavalor.appbox.core.sdk.AppboxCore;
import jp.quavalor.appbox.core.sdk.common.AppboxCorePrefs;
import jp.quavalor.appbox.core.sdk.exception.InvalidApiResponseException;
import jp.quavalor.appbox.core.sdk.net.BaseSyncApiRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class TimestampRequest extends BaseSyncApiRequest<JSONObject> {

    public TimestampRequest(Context context) throws JSONException {
        super(context);

        // App id and user id fill the two path segments in that order.
        mUrl = String.format("https://users.{appbox-api-domain}/api/v1/timestamp/android/%s/%s",
                AppboxCore.getAppId(),
                AppboxCore.getUserId(context));
    }

    @Override
    public JSONObject onParseJson(Context context, String jsonResponseStr) throws JSONException {
        return new JSONObject(jsonResponseStr);
    }

    @Override
    public void onProcessResponse(Context context, JSONObject jsonResponse)
            throws InvalidApiResponseException {

        try {
            // The value is stored unchanged as a string; a missing "time" key becomes
            // InvalidApiResponseException and nothing is written.
            String latestWakeUpTime = jsonResponse.getString("time");
            AppboxCorePrefs.setLastWakeUpTime(context, latestWakeUpTime);

        } catch (JSONException e) {
            throw new InvalidApiResponseException(e);
        }
    }

    @Override
    public String onExecute() throws IOException {
        return get();
    }
}
