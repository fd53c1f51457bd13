/*
 * Checks the marketing SDK's device-driven work: location upload, Wi-Fi and Bluetooth trigger
 * reports, whitelist download and matched in-app messages. setUp grants fine location and
 * Bluetooth scan permissions and turns location on in preferences. Each test then sends broadcast
 * actions through AppUtils.sendAction and runs the queued jobs, reading the results from the fake
 * server's collections or from local storage. Several steps depend on an earlier action having run
 * first, such as fetching the trigger list before scanning or the conditions before tracking.
 */
package jp.quavalor.appbox.marketing.sdk;

import static com.valvodor.ssapp.AppboxTestSupport.await;
import static com.valvodor.ssapp.AppboxTestSupport.runJobs;
import static com.valvodor.ssapp.AppboxTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.valvodor.ssapp.AppboxTestSupport;

import java.time.Duration;
import java.util.Collections;

import jp.quavalor.appbox.core.sdk.AppboxCore;
import jp.quavalor.appbox.marketing.sdk.common.AppUtils;
import jp.quavalor.appbox.marketing.sdk.common.PrefsStore;
import jp.quavalor.appbox.marketing.sdk.event.WhitelistDbHelper;
import jp.quavalor.appbox.marketing.sdk.ui.AppboxMarketingInappMessageViewActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowScanResult;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class DeviceEventTest {
    /**
     * Prefix shared by most of the actions sent here; the location alarm uses an intent. prefix
     * instead.
     */
    private static final String ACTION = "jp.quavalor.appbox.marketing.sdk.action.";

    private Application app;

    @Before
    public void setUp() throws Exception {
        AppboxTestSupport.startRegistered();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
        PrefsStore.putBoolean(app, "appbox_location_enabled", true);
    }

    /**
     * Sends the action, then runs the jobs it queued, so the test can assert as soon as run
     * returns.
     */
    private void run(String action) throws Exception {
        AppUtils.sendAction(app, action);
        runJobs();
    }

    /**
     * Counts the server's trigger reports for one info_id; optLong gives 0 for a report without
     * that key, so such a report never matches 501 or 502.
     */
    private long reports(long infoId) {
        return server.triggerReports.stream().filter(report -> report.optLong("info_id") == infoId).count();
    }

    @Test
    public void locationIsUploaded() throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(35.6812);
        location.setLongitude(139.7671);
        location.setAccuracy(12f);
        location.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        run("jp.quavalor.appbox.marketing.sdk.intent.LOCATION_ALARM");
        // The latest upload is read, since the list may already hold earlier ones.
        JSONObject uploaded = server.locations.get(server.locations.size() - 1);
        assertEquals(35.6812, uploaded.getDouble("latitude"), 1e-6);
        assertEquals(AppboxCore.getUserId(app), uploaded.getString("user_uid"));
        // After the upload, the stored location interval is "10".
        assertEquals("10", PrefsStore.getStringOrNull(app, "appbox_location_interval"));
    }

    @Test
    public void triggerDevicesAreReportedOnceWhileTheServerSaysNotToRetry() throws Exception {
        run(ACTION + "TRIGGER_LIST");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Collections.singletonList(ShadowScanResult.newInstance("SS-Shop", "AA:BB:CC:DD:EE:01", "", -60, 2412)));
        // The same Wi-Fi scan result is delivered twice, yet only one report for info 501 reaches
        // the server.
        run(ACTION + "WIFI_SCAN_RESULTS");
        run(ACTION + "WIFI_SCAN_RESULTS");
        assertEquals(1, reports(501));

        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        byte[] advertisement = new byte[30];
        byte[] beacon = {0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15,
                (byte) 0xb9, 0x40, 0x7f, 0x30, (byte) 0xf5, (byte) 0xf8, 0x46, 0x6e, (byte) 0xaf, (byte) 0xf9, 0x25, 0x55, 0x6b, 0x57, (byte) 0xfe, 0x6d,
                0x00, 0x01, 0x00, 0x02, (byte) 0xc5};
        System.arraycopy(beacon, 0, advertisement, 0, beacon.length);
        // Two scan rounds, each of which starts a scan job, feeds one advertisement to the
        // registered LE callback, advances the main looper 10 seconds, waits until the callback is
        // removed, and drains the executors before the next round.
        for (int scan = 0; scan < 2; scan++) {
            run(ACTION + "BLUETOOTH_SCAN");
            shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -70, advertisement);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            await("the beacon scan", () -> shadowOf(adapter).getLeScanCallbacks().isEmpty());
            AppboxTestSupport.drainExecutors();
        }
        // Two sightings of the beacon still give only one report for 502.
        assertEquals(1, reports(502));
    }

    @Test
    public void whitelistIsStored() throws Exception {
        run(ACTION + "WHITELIST");
        // The server's whitelist yields three rows, exactly one of which has name_type
        // aa:bb:cc:dd:ee:01_BSSID.
        assertEquals(3, DatabaseUtils.queryNumEntries(WhitelistDbHelper.getWritableDatabase(app), "whitelist"));
        assertEquals(1, DatabaseUtils.queryNumEntries(WhitelistDbHelper.getWritableDatabase(app), "whitelist",
                "name_type = ?", new String[]{"aa:bb:cc:dd:ee:01_BSSID"}));
    }

    @Test
    public void matchedEventOpensTheInappMessageUpToItsCount() throws Exception {
        // Conditions are fetched first; a purchase then matches condition 301 and, once the jobs
        // run, opens the in-app message activity with the condition's HTML.
        run(ACTION + "UPDATE_CONDITION");
        assertTrue(AppboxCore.trackEvent(app, "purchase", null));
        runJobs();
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(AppboxMarketingInappMessageViewActivity.class.getName(), shown.getComponent().getClassName());
        assertTrue(shown.getStringExtra("inapp_html").contains("Thanks for your purchase"));
        assertEquals("301", shown.getStringExtra("condition_id"));
        assertEquals(1, server.conditionMatches.size());

        // A second purchase and an unrelated browse queue no job and open no activity, so
        // condition 301 fires only once here.
        assertTrue(AppboxCore.trackEvent(app, "purchase", null));
        assertTrue(AppboxCore.trackEvent(app, "browse", null));
        assertTrue(AppboxTestSupport.noJobs());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
