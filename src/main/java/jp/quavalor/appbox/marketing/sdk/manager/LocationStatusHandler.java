package jp.quavalor.appbox.marketing.sdk.manager;

import android.content.Context;

import jp.quavalor.appbox.marketing.sdk.common.AlarmScheduler;
import jp.quavalor.appbox.marketing.sdk.common.PLog;
import jp.quavalor.appbox.marketing.sdk.device.DeviceManager;
import jp.quavalor.appbox.marketing.sdk.device.DeviceStatus;

/**
 * Follows a change of the location status: monitoring starts when location can be used and the
 * location alarm stops when it can't.
 */
public final class LocationStatusHandler {
    public static void onLocationStatusChanged(Context context, String locationMode) {
        PLog.d("<LOCATION> status changed: mode=" + locationMode);
        if (DeviceStatus.isLocationEnabled(context)) {
            DeviceManager.startLocationMonitoring(context);
        } else {
            AlarmScheduler.cancelAlarm(context, "jp.quavalor.appbox.marketing.sdk.intent.LOCATION_ALARM");
        }
    }

    private LocationStatusHandler() {
    }
}
