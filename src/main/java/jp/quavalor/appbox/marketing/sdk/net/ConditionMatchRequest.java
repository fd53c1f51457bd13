package jp.quavalor.appbox.marketing.sdk.net;

import android.content.Context;

import java.io.IOException;

import jp.quavalor.appbox.core.sdk.AppboxCore;
import jp.quavalor.appbox.core.sdk.net.BaseSyncApiRequest;
import jp.quavalor.appbox.marketing.sdk.common.AppUtils;
import jp.quavalor.appbox.marketing.sdk.common.PLog;
import jp.quavalor.appbox.marketing.sdk.event.EventAction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * イベントアクションの条件判定APIと通信するリクエスト
 */
public class ConditionMatchRequest extends BaseSyncApiRequest<EventAction> {

    private final JSONObject params = new JSONObject();

    /**
     * 初期化
     * @param context       コンテキスト
     * @param condition_ids 条件識別子の配列
     * @throws JSONException JSONExceptionが発生
     */
    public ConditionMatchRequest(final Context context, final long[] condition_ids) throws JSONException {
        super(context);
        final JSONArray condition_array = new JSONArray();
        // An empty id array is sent as an empty JSON array.
        for (final long condition_id: condition_ids) {
            condition_array.put(condition_id);
        }

        final String appli_uid = AppboxCore.getAppId();
        final String appbox_id = AppboxCore.getUserId(context);
        params.put("condition_id", condition_array);
        params.put("appbox_id", appbox_id);
        params.put("appli_uid", appli_uid);
        // appli_uid and appbox_id are sent both in the URL path and in the body.
        mUrl = String.format("https://event-action.{appbox-api-domain}/v1/condition/android/%s/%s/_matched", appli_uid, appbox_id);

        // 設定からタイムアウト値を取得
        long timeout;
        // The timeout rule is the same as EventConditionRequest: 5 to 60 seconds, otherwise 10
        // seconds.
        final String timeout_str = AppUtils.getSetting(context, "appbox_eventaction_timeout");
        if (timeout_str != null) {
            try {
                final int val = Integer.valueOf(timeout_str);
                if (5 <= val && val <= 60) {
                    timeout = val * 1000L;
                }
                else {
                    // デフォルト値
                    timeout = 10000L;
                }
            }
            catch (final NumberFormatException e) {
                PLog.e(e);
                // デフォルト値
                timeout = 10000L;
            }
        }
        else {
            // デフォルト値
            timeout = 10000L;
        }
        mTimeoutConnection = (int) timeout;
        mTimeoutSocket = (int) timeout;
    }

    @Override
    public EventAction onParseJson(final Context context, final String content) throws JSONException {
        // Unlike the condition fetch, an empty body is not tolerated here and throws
        // JSONException.
        final JSONObject json = new JSONObject(content);

        final EventAction event_action = new EventAction();
        final String action_type = json.getString("action_type");
        event_action.actionType = action_type;
        // For "ignore", only actionType is set, so callers must check it before reading other
        // fields.
        if (action_type.equals("ignore")) {
            return event_action;
        }

        // Every other action type requires condition_id, plus delivery_id, message_id and script
        // under content. A missing key throws JSONException.
        event_action.conditionId = json.getString("condition_id");
        final JSONObject content_obj = json.getJSONObject("content");
        event_action.deliveryId = content_obj.getString("delivery_id");
        event_action.messageId = content_obj.getString("message_id");
        event_action.script = content_obj.getString("script");

        return event_action;
    }

    @Override
    public String onExecute() throws IOException {
        return postJson(params);
    }

}
