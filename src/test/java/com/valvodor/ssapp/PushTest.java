/*
 * Drives push messages through the app the way the system would, starting each test from a
 * registered MainActivity and calling MainFirebaseMessagingService directly. The tap test follows
 * one message from the posted notification, through its content intent and
 * AppboxNotificationDispatcherActivity, back into MainActivity and across a Flutter event channel
 * to a Dart listener. The token test checks that onNewToken, once the queued jobs run, reaches
 * both the fake server's user record and the locally stored token.
 */
package com.valvodor.ssapp;

import static com.valvodor.ssapp.AppboxTestSupport.await;
import static com.valvodor.ssapp.AppboxTestSupport.runJobs;
import static com.valvodor.ssapp.AppboxTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.valvodor.ssapp.appbox.MainFirebaseMessagingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.EventChannel;
import jp.quavalor.appbox.core.sdk.AppboxCore;
import jp.quavalor.appbox.marketing.sdk.AppboxMarketing;
import jp.quavalor.appbox.marketing.sdk.baseui.AppboxNotificationDispatcherActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class PushTest {
    /**
     * Controller for the activity started in setUp; the tap test feeds the reopening intent back
     * to it through newIntent.
     */
    private ActivityController<MainActivity> main;
    private Context app;
    private MainFirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        main = AppboxTestSupport.startRegistered();
        app = RuntimeEnvironment.getApplication();
        // setupService creates the service, so onMessageReceived and onNewToken can be called on
        // it directly.
        service = Robolectric.setupService(MainFirebaseMessagingService.class);
    }

    private void deliver(Map<String, String> data) {
        // The builder needs a recipient string; only the data map varies between calls.
        service.onMessageReceived(new RemoteMessage.Builder("ssapp@fcm.example").setData(data).build());
    }

    /**
     * Builds one message's data with only push_provider varying, so the same id 1002, pattern 7,
     * title and text can be checked at each end of the path.
     */
    private static Map<String, String> push(String provider) {
        Map<String, String> data = new HashMap<>();
        data.put("push_provider", provider);
        data.put("id", "1002");
        data.put("pattern_id", "7");
        data.put("title", "Winter sale");
        data.put("message", "Up to 50% off this week");
        return data;
    }

    @Test
    public void tappedPushReachesDart() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A message whose provider is not appbox posts no notification, so the count stays at
        // zero.
        deliver(push("other"));
        assertEquals(0, shadowOf(notifications).size());

        deliver(push("appbox"));
        // The notification is looked up under 1002, the message's id field, so the push id becomes
        // the notification id.
        Notification notification = shadowOf(notifications).getNotification(1002);
        assertEquals("Winter sale", shadowOf(notification).getContentTitle().toString());
        assertEquals("Up to 50% off this week", shadowOf(notification).getContentText().toString());

        // Sending the content intent is how the test taps the notification; Robolectric records
        // the started activity instead of running it.
        notification.contentIntent.send();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AppboxNotificationDispatcherActivity.class.getName(), tap.getComponent().getClassName());
        // Building the dispatcher with the recorded intent and calling setup runs its lifecycle,
        // after which its next started activity is MainActivity.
        AppboxNotificationDispatcherActivity dispatcher = Robolectric.buildActivity(AppboxNotificationDispatcherActivity.class, tap).setup().get();
        Intent opened = shadowOf(dispatcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        // Delivering the intent through newIntent matches a tap while the app is already open.
        main.newIntent(opened);
        List<Object> events = new ArrayList<>();
        EventChannel.EventSink sink = events::add;
        // The sink is registered on the opened-message channel of the Flutter engine; events
        // arrive asynchronously, which is why the test waits for the first one.
        assertTrue(main.get().getFlutterEngine().getDartExecutor().getBinaryMessenger()
                .listen("com.valvodor.ss/events/appbox/onAppboxMessageOpenedApp", sink));
        await("the opened message", () -> !events.isEmpty());
        // The push's string fields arrive as numbers, so "1002" and "7" are compared as the longs
        // 1002L and 7L.
        Map<?, ?> message = (Map<?, ?>) events.get(0);
        assertEquals(1002L, message.get("id"));
        assertEquals("Winter sale", message.get("title"));
        assertEquals(7L, message.get("patternId"));
        // Both the open and the receive are also kept as stored events.
        assertNotNull(AppboxTestSupport.storedEvent("_S.push.open"));
        assertNotNull(AppboxTestSupport.storedEvent("_push.receive"));
    }

    @Test
    public void newTokenIsSentToTheServer() throws Exception {
        // The token is handled by queued jobs, so runJobs has to run before the server or the
        // local store shows it.
        service.onNewToken("fcm-token-2");
        runJobs();
        String userId = AppboxCore.getUserId(app);
        assertEquals("fcm-token-2", server.users.get(userId).getString("token"));
        assertEquals("fcm-token-2", AppboxMarketing.getToken(app));
    }
}
