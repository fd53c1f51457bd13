/*
 * Robolectric tests of the app's first and later starts against the test server. On the first
 * MainActivity, the user is registered under the temp id made when the application was created. A
 * later activity start stores the wakeup time the server recorded. After a process restart with a
 * new version name, an update event follows the install event.
 */
package com.valvodor.ssapp;

import static com.valvodor.ssapp.AppboxTestSupport.await;
import static com.valvodor.ssapp.AppboxTestSupport.receivedEvent;
import static com.valvodor.ssapp.AppboxTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import jp.quavalor.appbox.core.sdk.AppboxCore;
import jp.quavalor.appbox.core.sdk.common.AppboxPrefsStore;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AppStartTest {
    private MainApplication app;

    @Before
    public void setUp() throws Exception {
        app = AppboxTestSupport.startApplication();
    }

    @Test
    public void startRegistersTheUserWithTheServer() throws Exception {
        // The temp id exists as soon as the application is created, while the user id appears only
        // once the server has registered the user.
        String tempId = AppboxCore.getUserTempId(app);
        assertNotNull(tempId);
        assertNull(AppboxCore.getUserId(app));

        Robolectric.buildActivity(MainActivity.class).setup();
        await("registration", () -> AppboxCore.getUserId(app) != null);

        assertEquals(1, server.users.size());
        String uid = server.users.keySet().iterator().next();
        assertEquals(uid, AppboxCore.getUserId(app));
        assertEquals(tempId, server.users.get(uid).optString("temp_id"));
        assertTrue(server.users.get(uid).optBoolean("registered"));

        // Clearing the stored wakeup time shows that another activity start stores it again, equal
        // to the value on the server.
        AppboxPrefsStore.putString(app, "appbox_latest_wakeup_time", null);
        Robolectric.buildActivity(MainActivity.class).setup();
        await("the timestamp", () -> AppboxPrefsStore.getString(app, "appbox_latest_wakeup_time") != null);
        assertEquals(server.users.get(uid).optString("latest_wakeup_time"), AppboxPrefsStore.getString(app, "appbox_latest_wakeup_time"));
    }

    @Test
    public void theNextStartRunsThroughInitAndReportsTheNewVersion() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        await("registration", () -> AppboxCore.getUserId(app) != null);
        main.pause().stop().destroy();
        await("the install event", () -> receivedEvent("_install.sdk") != null);
        // The install event carries version code 1 and name 1.0.0 at the start of its value.
        assertTrue(receivedEvent("_install.sdk").optString("value").startsWith("appVer=1&appVerName=1.0.0&"));

        // Only the version name changes, and the restart keeps stored prefs and databases, so the
        // next start reports _update.env with name 1.1.0.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1.0";
        AppboxTestSupport.restartProcess(app);
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        await("the update event", () -> receivedEvent("_update.env") != null);
        assertTrue(receivedEvent("_update.env").optString("value").startsWith("appVer=1&appVerName=1.1.0&pModel="));
    }
}
