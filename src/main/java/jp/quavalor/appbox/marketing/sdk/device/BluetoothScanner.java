/*
 * Each scan listens for BLE advertisements for SCAN_PERIOD_MILLIS and keeps the iBeacons that
 * parse. When the delay ends on the main looper, the scan stops and a background task matches the
 * beacons against the ibeacon trigger table, notifies the callbacks, and hands the matched info
 * ids to DeviceManager.reportDevices. A scan starts only when isScanRequested allows it. The
 * interval between scans is stored in seconds, and setScanInterval replaces the pending alarm when
 * scanning is requested.
 */
package jp.quavalor.appbox.marketing.sdk.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncTask;
import jp.quavalor.appbox.marketing.sdk.common.AlarmScheduler;
import jp.quavalor.appbox.marketing.sdk.common.AppboxCallbackDispatcher;
import jp.quavalor.appbox.marketing.sdk.common.FeatureFlags;
import jp.quavalor.appbox.marketing.sdk.common.PLog;
import jp.quavalor.appbox.marketing.sdk.common.PrefsStore;

/**
 * Listens for iBeacons for a while at each scan alarm, then reports those on the trigger list.
 */
public final class BluetoothScanner {
    /** How long one scan listens. */
    static final long SCAN_PERIOD_MILLIS = 10000L;
    private static final int DEFAULT_SCAN_INTERVAL_SECONDS = 300;

    /** Milliseconds between scans. */
    public static long getScanInterval(Context context) {
        int seconds = PrefsStore.getInt(context, "appbox_bluetooth_scan_interval");
        // A missing or non-positive stored value falls back to 300 s, giving 300000 ms; a stored
        // 60 gives 60000. Multiplying by 1000L makes the product a long.
        return (seconds > 0 ? seconds : DEFAULT_SCAN_INTERVAL_SECONDS) * 1000L;
    }

    /** Takes 10 seconds to a day; the next scan alarm follows the new interval. */
    public static boolean setScanInterval(Context context, int seconds) {
        // Both bounds are inclusive: 10 and 86400 are accepted, while 9 is rejected and nothing is
        // stored.
        if (seconds < 10 || seconds > 24 * 60 * 60) {
            return false;
        }
        PrefsStore.putInt(context, "appbox_bluetooth_scan_interval", seconds);
        // The alarm is replaced only while scanning is requested; otherwise only the stored value
        // changes.
        if (isScanRequested(context)) {
            AlarmScheduler.cancelAlarm(context, "jp.quavalor.appbox.marketing.sdk.action.BLUETOOTH_SCAN");
            AlarmScheduler.scheduleBluetoothScanAlarm(context);
        }
        return true;
    }

    public static boolean isScanRequested(Context context) {
        BluetoothAdapter adapter = getAdapter(context);
        // This needs the feature flag, the bluetooth location source, and an adapter that exists
        // and is on; without a Bluetooth service the adapter is null and the result is false.
        return FeatureFlags.usesBluetooth(context) && DeviceStatus.isSourceEnabled(context, "bluetooth")
                && adapter != null && adapter.isEnabled();
    }

    public static void startScan(final Context context) {
        if (!isScanRequested(context)) {
            return;
        }
        final BluetoothAdapter adapter = getAdapter(context);
        // The map is keyed by region:major:minor, so a beacon seen several times keeps only its
        // latest signal. The scan callback and the later background task both lock this map.
        final Map<String, IBeaconDevice> beacons = new HashMap<>();
        final BluetoothAdapter.LeScanCallback callback = (device, rssi, scanRecord) -> {
            IBeaconDevice beacon = IBeaconDevice.parse(scanRecord, rssi);
            if (beacon != null) {
                synchronized (beacons) {
                    beacons.put(beacon.id, beacon);
                }
            }
        };
        try {
            adapter.startLeScan(callback);
        } catch (SecurityException e) {
            PLog.e(e);
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Stopping needs the same callback instance that started the scan.
            adapter.stopLeScan(callback);
            new AppboxAsyncTask(new AppboxAsyncTask.ApiListener() {
                @Override
                public String doInBackground() {
                    // The lock keeps a late scan callback from changing the map while onScanned
                    // iterates over it.
                    synchronized (beacons) {
                        onScanned(context, beacons);
                    }
                    return null;
                }

                @Override
                public void onPostExecute(String message) {
                }
            }).execute(true);
        }, SCAN_PERIOD_MILLIS);
    }

    /** A scan starts as soon as Bluetooth is turned on. */
    public static void onStateChanged(Context context, Intent intent) {
        // Every other state, such as turning on or off, is ignored; a missing extra reads as ERROR
        // and is ignored too.
        if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
            startScan(context);
        }
    }

    /**
     * A beacon matches a trigger of its UUID whose major and minor (those it names) are its own
     * and whose signal floor it reaches.
     */
    private static void onScanned(Context context, Map<String, IBeaconDevice> beacons) {
        HashMap<Long, NearbyDevice> found = new HashMap<>();
        for (IBeaconDevice beacon : beacons.values()) {
            // There is one query per beacon. A NULL major or minor acts as a wildcard. The
            // condition rssi <= ? means the stored floor must not exceed the beacon's signal: a
            // floor of -80 matches a beacon at -70 but not one at -90.
            try (Cursor cursor = DeviceDatabaseHelper.getDatabase(context).query("ibeacon", new String[]{"info_id"},
                    "uuid = ? AND (major IS NULL OR major = ?) AND (minor IS NULL OR minor = ?) AND rssi <= ?",
                    new String[]{beacon.region, String.valueOf(beacon.major), String.valueOf(beacon.minor), String.valueOf(beacon.rssi)},
                    null, null, null)) {
                if (cursor.getCount() > 0) {
                    // This fires once per matching beacon, however many triggers it matches.
                    AppboxCallbackDispatcher.notifyIBeaconDeviceIn(context, beacon);
                }
                while (cursor.moveToNext()) {
                    // Several triggers can match one beacon. If two beacons match the same info
                    // id, the one iterated last is kept.
                    found.put(cursor.getLong(0), beacon);
                }
            }
        }
        // This is called even when nothing matched; reportDevices returns early when the map is
        // empty.
        DeviceManager.reportDevices(context, found);
    }

    private static BluetoothAdapter getAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    private BluetoothScanner() {
    }
}
