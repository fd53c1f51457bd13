package jp.quavalor.appbox.marketing.sdk.net;

import android.content.Context;
import android.location.Location;

import java.io.IOException;

import jp.quavalor.appbox.core.sdk.AppboxCore;
import jp.quavalor.appbox.core.sdk.exception.AppIdNotFoundException;
import jp.quavalor.appbox.core.sdk.net.BaseSyncApiRequest;
import jp.quavalor.appbox.marketing.sdk.common.PLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 位置情報を登録するAPIと通信するリクエスト
 */
public class LocationUpsertRequest extends BaseSyncApiRequest<Long> {

    private final JSONObject payload;

    /**
     * 初期化
     * @param context   コンテキスト
     * @param location  送信する位置情報
     * @throws JSONException
     * @throws AppIdNotFoundException
     */
    public LocationUpsertRequest(final Context context, final Location location) throws JSONException, AppIdNotFoundException {
        super(context);

        PLog.d("<GPS_DBG> LocationUpsertApiRequest()");

        payload = new JSONObject();
        // The payload is filled and logged before the app id check, so a missing app id throws
        // after the log line.
        putLocation(location);

        final String appId = AppboxCore.getAppId();
        // A null app id throws instead of being formatted into the URL.
        if (appId == null) {
            throw new AppIdNotFoundException();
        }
        mUrl = String.format("https://gpskeeper.{appbox-api-domain}/api/v1/location/android/%s/%s/", appId, AppboxCore.getUserId(context));
    }

    /**
     * ペイロードに位置情報を設定する
     * @param location 位置情報
     * @throws JSONException
     */
    private void putLocation(final Location location) throws JSONException {
        payload.put("latitude", location.getLatitude());
        payload.put("longitude", location.getLongitude());
        payload.put("provider", location.getProvider());
        payload.put("accuracy", location.getAccuracy());
        PLog.WorkLog.log("<GPS_DBG> sendLocation(): LAT="+ location.getLatitude() + " LNG=" + location.getLongitude() + " PROVIDER=" + location.getProvider() + " ACCURACY=" + location.getAccuracy());
    }

    @Override
    public Long onParseJson(final Context context, final String content) throws JSONException {
        // The response must contain "interval"; a missing key throws JSONException.
        return new JSONObject(content).getLong("interval");
    }

    @Override
    public String onExecute() throws IOException {
        // The payload is built once in the constructor, so every execution posts the same
        // location.
        return postJson(payload);
    }

}
