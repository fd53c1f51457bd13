/*
 * startScan asks the system for a Wi-Fi scan. onScanResults handles the results broadcast: it
 * compares every wifi trigger row that names an ESSID or BSSID against every access point found,
 * and passes the matches, keyed by info id, to DeviceManager.reportDevices. Both steps return
 * early unless the wifi feature and the wifi location source are on.
 */
package jp.quavalor.appbox.marketing.sdk.device;

import android.content.Context;
import android.database.Cursor;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.HashMap;
import java.util.List;

import jp.quavalor.appbox.marketing.sdk.common.FeatureFlags;
import jp.quavalor.appbox.marketing.sdk.common.PLog;

/**
 * Scans for access points and reports those on the trigger list.
 */
public final class WifiScanner {
    public static boolean isScanRequested(Context context) {
        return FeatureFlags.usesWifi(context) && DeviceStatus.isSourceEnabled(context, "wifi");
    }

    /** The results arrive with the system's SCAN_RESULTS broadcast. */
    public static void startScan(Context context) {
        if (isScanRequested(context)) {
            getWifiManager(context).startScan();
        }
    }

    /**
     * An access point matches a trigger whose ESSID and BSSID (those it names) are its own and
     * whose signal floor it reaches.
     */
    public static void onScanResults(Context context) {
        if (!isScanRequested(context)) {
            return;
        }
        List<ScanResult> results;
        try {
            results = getWifiManager(context).getScanResults();
        } catch (SecurityException e) {
            PLog.e(e);
            return;
        }
        HashMap<Long, NearbyDevice> found = new HashMap<>();
        try (Cursor cursor = DeviceDatabaseHelper.getDatabase(context).query("wifi",
                new String[]{"info_id", "essid", "bssid", "rssi"}, "essid IS NOT NULL OR bssid IS NOT NULL", null, null, null, null)) {
            while (cursor.moveToNext()) {
                String essid = cursor.getString(1);
                String bssid = cursor.getString(2);
                for (ScanResult result : results) {
                    // The found BSSID is lowercased before the comparison, so a stored bssid
                    // matches only if it is lower case. The SSID is compared exactly.
                    if ((essid == null || essid.equals(result.SSID))
                            && (bssid == null || (result.BSSID != null && bssid.equals(result.BSSID.toLowerCase())))
                            && result.level >= cursor.getInt(3)) {
                        // When several access points match one trigger, the last one in the
                        // results replaces the earlier ones.
                        found.put(cursor.getLong(0), new NearbyDevice("wifi", result.BSSID, result.level));
                    }
                }
            }
        }
        DeviceManager.reportDevices(context, found);
    }

    private static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private WifiScanner() {
    }
}
