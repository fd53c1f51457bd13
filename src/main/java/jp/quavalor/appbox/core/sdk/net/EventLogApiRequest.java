/*
 * Posts a JSON payload of event logs to the events service, with the app ID, stored user ID and
 * trigger built into the URL.
 */
package jp.quavalor.appbox.core.sdk.net;

import android.content.Context;

import java.io.IOException;

import jp.quavalor.appbox.core.sdk.AppboxCore;
import jp.quavalor.appbox.core.sdk.exception.AppIdNotFoundException;
import jp.quavalor.appbox.core.sdk.manager.AppboxPreferenceHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * イベントログAPI
 */
public class EventLogApiRequest extends BaseSyncApiRequest<JSONObject> {

    /**
     * Values for the trigger query parameter.
     */
    public static final String TRIGGER_GET_USER_ID  = "getUserId";
    public static final String TRIGGER_BACKGROUND = "background";

    public final JSONObject payload;

    @Override
    public String onExecute() throws IOException {
        // The events host is not the users host, so openConnection sends the temporary ID header
        // while the path carries the stored user ID.
        return postJson(payload);
    }

    /**
     * Throws AppIdNotFoundException before setting a URL when no app ID exists. Example: app ID
     * a1, user u1, trigger background give .../log/android/a1/u1/?trigger=background; a null user
     * ID is formatted as null.
     */
    public EventLogApiRequest(Context context, JSONObject payload, String trigger) throws JSONException, AppIdNotFoundException {
        super(context);
        this.payload = payload;
        String appboxUserId = AppboxPreferenceHelper.getUserId(context);
        String clientId = AppboxCore.getAppId();
        if (clientId == null) {
            throw new AppIdNotFoundException();
        }
        mUrl = String.format(Urls.EVENT_LOG_API_URL, clientId, appboxUserId, trigger);
    }

    @Override
    public JSONObject onParseJson(Context context, String responseBody) throws JSONException {
        return null;
    }
}
