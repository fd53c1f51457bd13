/*
 * Covers the marketing SDK's wider behaviour: defaults and alarms after start-up, boot and alarm
 * handling through the job service, token registration, the message store, settings, foreground
 * tracking and segments. Each test starts from a registered MainActivity whose user exists on the
 * fake server. Asynchronous SDK calls go through the result helper, which waits for either
 * callback. Alarms are found by action among those held by Robolectric's alarm manager, and queued
 * jobs are run with runJobs before local prefs or server state are checked.
 */
package jp.quavalor.appbox.marketing.sdk;

import static com.valvodor.ssapp.AppboxTestSupport.await;
import static com.valvodor.ssapp.AppboxTestSupport.runJobs;
import static com.valvodor.ssapp.AppboxTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Looper;

import com.valvodor.ssapp.AppboxTestSupport;
import com.valvodor.ssapp.MainActivity;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import jp.quavalor.appbox.core.sdk.AppboxCore;
import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncCallback;
import jp.quavalor.appbox.core.sdk.common.AppboxCorePrefs;
import jp.quavalor.appbox.core.sdk.model.AppboxError;
import jp.quavalor.appbox.marketing.sdk.common.LifecycleTracker;
import jp.quavalor.appbox.marketing.sdk.common.PrefsStore;
import jp.quavalor.appbox.marketing.sdk.data.AppboxMessage;
import jp.quavalor.appbox.marketing.sdk.data.AppboxSegmentModel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class MarketingTest {
    private ActivityController<MainActivity> main;
    private Application app;
    private String userId;

    @Before
    public void setUp() throws Exception {
        main = AppboxTestSupport.startRegistered();
        app = RuntimeEnvironment.getApplication();
        userId = AppboxCore.getUserId(app);
    }

    /** Runs an asynchronous SDK call and answers its result, or its error's code. */
    private static Object result(java.util.function.Consumer<AppboxAsyncCallback<Boolean>> call) throws Exception {
        // The wait ends on any non-null completion value or error code; onComplete(null) would
        // never end it, since null is what the wait tests for.
        AtomicReference<Object> result = new AtomicReference<>();
        call.accept(new AppboxAsyncCallback<Boolean>() {
            @Override
            public void onComplete(Boolean completed) {
                result.set(completed);
            }

            @Override
            public void onError(AppboxError error) {
                result.set(error.code);
            }
        });
        await("the result", () -> result.get() != null);
        return result.get();
    }

    /**
     * Returns the saved intent of the first scheduled alarm whose action matches exactly, or null
     * when none does.
     */
    private static Intent alarm(String action) {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void startAppliesTheDefaultsAndArmsTheAlarms() throws Exception {
        // The defaults are checked only after the start-up jobs have run.
        runJobs();
        assertEquals("all", PrefsStore.getStringOrNull(app, "appbox_location_mode"));
        assertEquals(1000, jp.quavalor.appbox.marketing.sdk.manager.LimitConfig.getMessagesNum(app));
        assertFalse(AppboxSettingUtils.isPushEnabled(app));
        assertTrue(AppboxSettingUtils.isSoundEnabled(app));
        assertEquals(220, PrefsStore.getInt(app, "appbox_sdk_version"));
        // Each of these actions has an alarm after start-up, while the location alarm appears only
        // after location is enabled, as the settings test shows.
        for (String action : new String[]{"DAILY_ALARM", "EVENT_SEND", "CHECK_USER_STATUS", "CHECK_UPDATE_STATUS", "TRIGGER_LIST", "WHITELIST", "WIFI_SCAN"}) {
            assertNotNull(action, alarm("jp.quavalor.appbox.marketing.sdk.action." + action));
        }
        assertNull(alarm("jp.quavalor.appbox.marketing.sdk.intent.LOCATION_ALARM"));
    }

    @Test
    public void bootAndAlarmsHandTheirWorkToTheJobService() throws Exception {
        runJobs();
        // The tracked event stays in the local store until an EVENT_SEND alarm sends it.
        assertTrue(AppboxCore.trackEvent(app, "coupon.used", null));
        // Boot completion schedules a COMPLETE_CHECK alarm; the jobs are run afterwards so the
        // boot work finishes.
        new AppboxReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(alarm("jp.quavalor.appbox.marketing.sdk.intent.COMPLETE_CHECK"));
        runJobs();

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Fires every scheduled EVENT_SEND alarm by hand, then idles the main looper so the
        // broadcast is handled, and runs the jobs that follow.
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(scheduled.operation).getSavedIntent().getAction().endsWith("EVENT_SEND")) {
                scheduled.operation.send();
            }
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        runJobs();
        await("the upload", () -> server.events.stream().anyMatch(event -> event.optString("name").equals("coupon.used")));
        // The upload must carry trigger alarm, which sets it apart from a background upload.
        assertTrue(server.events.stream().anyMatch(event -> event.optString("name").equals("coupon.used") && event.optString("trigger").equals("alarm")));

        // The stored wake-up time is cleared so that GET_TIME_STAMP fetches it; afterwards it
        // equals the user's latest_wakeup_time on the server.
        AppboxCorePrefs.setLastWakeUpTime(app, null);
        jp.quavalor.appbox.marketing.sdk.common.AppUtils.sendAction(app, "jp.quavalor.appbox.marketing.sdk.action.GET_TIME_STAMP");
        runJobs();
        assertEquals(server.users.get(userId).getString("latest_wakeup_time"), AppboxCorePrefs.getLastWakeUpTime(app));
    }

    @Test
    public void tokenIsRegisteredOnceTheUserIs() throws Exception {
        // Once the jobs run, the token is on the server's user record, kept locally, and the
        // device counts as registered.
        AppboxMarketing.setToken(app, "fcm-token-3");
        runJobs();
        assertEquals("fcm-token-3", server.users.get(userId).getString("token"));
        assertEquals("fcm-token-3", AppboxMarketing.getToken(app));
        assertTrue(PrefsStore.isRegisteredWithServer(app));

        // Setting the same token again queues no job.
        AppboxMarketing.setToken(app, "fcm-token-3");
        runJobs();
        assertTrue(AppboxTestSupport.noJobs());
    }

    @Test
    public void messagesAreFetchedAndKeptInTheProvider() throws Exception {
        // The fake server serves two messages, 1002 first as HTML and 1001 as text; only one
        // matches "sale", and both start unread.
        assertEquals(true, result(callback -> AppboxMarketingUtilsAsync.updateMessages(app, callback)));
        List<AppboxMessage> all = AppboxMarketingUtils.getAppboxAllMessages(app);
        assertEquals(2, all.size());
        assertEquals(1002L, all.get(0).id);
        assertTrue(all.get(0).isContentTypeHtml());
        assertTrue(all.get(1).isContentTypeText());
        assertEquals("Welcome to SS", AppboxMarketingUtils.getAppboxMessage(app, 1001).title);
        assertNull(AppboxMarketingUtils.getAppboxMessage(app, 999));
        assertEquals(1, AppboxMarketingUtils.getAppboxMessages(app, "sale").size());
        assertEquals(2, AppboxMarketingUtils.getUnreadMessagesCount(app));

        // Marking 1001 read drops the unread count from 2 to 1.
        assertTrue(AppboxMarketingUtils.updateReadFlag(app, 1001));
        assertEquals(1, AppboxMarketingUtils.getUnreadMessagesCount(app));
        assertTrue(AppboxMarketingUtils.getAppboxMessage(app, 1001).read);

        // updateVisible takes one flag per cursor row, in cursor order; with {false, true} the
        // first row, 1002, is hidden and the visible cursor holds only 1001.
        try (Cursor cursor = AppboxMarketingUtils.getAppboxMessageCursor(app)) {
            assertTrue(AppboxMarketingUtils.updateVisible(app, cursor, new boolean[]{false, true}));
        }
        try (Cursor visible = AppboxMarketingUtils.getAppboxMessageCursor(app, true)) {
            assertEquals(1, visible.getCount());
            visible.moveToFirst();
            assertEquals(1001L, visible.getLong(visible.getColumnIndex("_id")));
        }

        // Fetching again still gives two messages and keeps 1001 marked read.
        assertEquals(true, result(callback -> AppboxMarketingUtilsAsync.updateMessages(app, callback)));
        assertEquals(2, AppboxMarketingUtils.getAppboxAllMessages(app).size());
        assertTrue(AppboxMarketingUtils.getAppboxMessage(app, 1001).read);
    }

    @Test
    public void settingsChangeLocallyAndOnTheServer() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A token is registered first, so the server has a user record with a token before any
        // setting changes.
        AppboxMarketing.setToken(app, "fcm-token-4");
        runJobs();
        assertEquals(true, result(callback -> AppboxSettingUtils.setPushEnabled(main.get(), true, callback)));
        assertTrue(AppboxSettingUtils.isPushEnabled(app));
        // Later assertions read this same object, so the server updates the user record in place.
        JSONObject user = server.users.get(userId);
        assertTrue(user.getBoolean("push_enabled"));

        // With the mode cleared, enabling location succeeds and arms the location alarm once the
        // jobs run; enabling it again completes with false.
        PrefsStore.putString(app, "appbox_location_mode", null);
        assertEquals(true, result(callback -> AppboxSettingUtils.setLocationEnabled(app, true, callback)));
        assertTrue(AppboxSettingUtils.isLocationEnabled(app));
        assertTrue(user.getBoolean("location_enabled"));
        runJobs();
        assertNotNull(alarm("jp.quavalor.appbox.marketing.sdk.intent.LOCATION_ALARM"));
        assertEquals(false, result(callback -> AppboxSettingUtils.setLocationEnabled(app, true, callback)));

        // Leaving out GPS stores the enabled sources between bars as |wifi|bluetooth| and the
        // server sees location as disabled; the "all" mode enables it again.
        assertEquals(true, result(callback -> AppboxSettingUtils.setLocationSource(app, false, true, true, callback)));
        assertEquals("|wifi|bluetooth|", AppboxSettingUtils.getLocationMode(app));
        assertFalse(user.getBoolean("location_enabled"));
        assertEquals(true, result(callback -> AppboxSettingUtils.setLocationSource(app, "all", callback)));
        assertEquals("all", AppboxSettingUtils.getLocationMode(app));
        assertTrue(user.getBoolean("location_enabled"));

        AppboxSettingUtils.setSoundEnabled(app, false);
        AppboxSettingUtils.setVibrationEnabled(app, false);
        assertFalse(AppboxSettingUtils.isSoundEnabled(app));
        assertFalse(AppboxSettingUtils.isVibrationEnabled(app));
        // An interval of 60 is accepted; 5 is refused and the interval stays at 60.
        assertTrue(AppboxSettingUtils.setBluetoothScanInterval(app, 60));
        assertEquals(60, AppboxSettingUtils.getBluetoothScanInterval(app));
        assertFalse(AppboxSettingUtils.setBluetoothScanInterval(app, 5));
        assertEquals(60, AppboxSettingUtils.getBluetoothScanInterval(app));

        // From a background thread, the progress dialog is shown and dismissed in that order.
        CountDownLatch sent = new CountDownLatch(1);
        // The latch shows only that the call completed; idling the main looper afterwards runs
        // what was posted to it, so the latest dialog ends up no longer showing.
        new Thread(() -> AppboxSettingUtils.setPushEnabled(main.get(), false, new AppboxAsyncCallback<Boolean>() {
            @Override
            public void onComplete(Boolean completed) {
                sent.countDown();
            }

            @Override
            public void onError(AppboxError error) {
            }
        })).start();
        assertTrue(sent.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // With the user gone from the server, the call fails with NetworkError and the local push
        // setting stays off.
        server.users.remove(userId);
        assertEquals("NetworkError", result(callback -> AppboxSettingUtils.setPushEnabled(app, true, callback)));
        assertFalse(AppboxSettingUtils.isPushEnabled(app));
    }

    @Test
    public void lifecycleTrackerFollowsTheAppToTheBackgroundAndBack() {
        // The tracker is a singleton; the activity started in setUp keeps the app in the
        // foreground.
        LifecycleTracker tracker = LifecycleTracker.getInstance();
        assertTrue(tracker.isInForeground());
        // A second MainActivity opens over the first, which stops after it.
        main.pause();
        // The second activity is fully set up before the first stops, so one activity is always
        // started and the tracker never reports background.
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        main.stop();
        assertTrue(tracker.isInForeground());

        // A configuration change that recreates no activity, then the app leaves and comes back.
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A configuration change alone leaves the foreground state alone; only stopping the last
        // started activity sends the app to the background.
        app.onConfigurationChanged(config);
        second.pause().stop();
        assertFalse(tracker.isInForeground());
        // Restarting that same activity brings the app back to the foreground.
        second.start().resume();
        assertTrue(tracker.isInForeground());
    }

    @Test
    public void segmentsRoundTripThroughTheServer() {
        // The server returns two segments: Interests allows several values and has 11 selected,
        // and the second has West selected.
        AppboxSegmentModel model = AppboxMarketingUtils.getSegmentsAsModel(app);
        assertEquals(2, model.segments.size());
        AppboxSegmentModel.Segment interests = model.segments.get(0);
        assertEquals("Interests", interests.name);
        assertTrue(interests.isMultiple);
        assertEquals(List.of(11), interests.getSelectedValueIds());
        assertEquals(List.of("West"), model.segments.get(1).getSelectedLabels());

        // Keys are segment ids and values the chosen value ids as strings; after saving, segment 1
        // shows 11 and 12, and segment 2 shows value 21, labelled East.
        HashMap<String, String[]> selection = new HashMap<>();
        selection.put("1", new String[]{"11", "12"});
        selection.put("2", new String[]{"21"});
        assertTrue(AppboxMarketingUtils.setSegments(app, selection));
        model = AppboxMarketingUtils.getSegmentsAsModel(app);
        assertEquals(List.of(11, 12), model.segments.get(0).getSelectedValueIds());
        assertEquals(List.of("East"), model.segments.get(1).getSelectedLabels());
        // getSegments answers one entry more than the two segments.
        assertEquals(2, AppboxMarketingUtils.getSegments(app).size() - 1);
    }
}
