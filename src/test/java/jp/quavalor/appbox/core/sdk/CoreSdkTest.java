/*
 * Exercises the core SDK inside a registered MainActivity: event tracking and upload, event-name
 * checks, privacy control, the WebView bridge, network images and the section grid. Each test
 * reads the user id after setUp and compares local state, through AppboxTestSupport helpers such
 * as storedEvent and receivedEvent, with what the fake server holds. Asynchronous work is waited
 * for with await, or by draining the executors or idling the main looper before an assertion.
 */
package jp.quavalor.appbox.core.sdk;

import static com.valvodor.ssapp.AppboxTestSupport.await;
import static com.valvodor.ssapp.AppboxTestSupport.receivedEvent;
import static com.valvodor.ssapp.AppboxTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.valvodor.ssapp.AppboxTestSupport;
import com.valvodor.ssapp.MainActivity;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;

import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncCallback;
import jp.quavalor.appbox.core.sdk.common.AppMetaData;
import jp.quavalor.appbox.core.sdk.common.AppboxConfig;
import jp.quavalor.appbox.core.sdk.database.EventDatabaseHelper;
import jp.quavalor.appbox.core.sdk.model.AppboxError;
import jp.quavalor.appbox.core.sdk.model.AppboxEventItem;
import jp.quavalor.appbox.core.sdk.view.AbstractAppboxSectionGridLayout;
import jp.quavalor.appbox.core.sdk.view.AppboxWebChromeClient;
import jp.quavalor.appbox.core.sdk.view.NetworkImageView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class CoreSdkTest {
    private ActivityController<MainActivity> main;
    private Context app;
    /**
     * Read once after start-up; the privacy test expects this id to disappear while denied and
     * return unchanged once accepted.
     */
    private String userId;

    @Before
    public void setUp() throws Exception {
        main = AppboxTestSupport.startRegistered();
        app = RuntimeEnvironment.getApplication();
        userId = AppboxCore.getUserId(app);
    }

    @Test
    public void trackedEventsAreStoredAndUploadedWhenTheAppGoesToTheBackground() throws Exception {
        // Items are stored as form-style key=value pairs in list order, so "coffee beans" becomes
        // item=coffee+beans&count=2, followed by the device fields from pModel= on.
        List<AppboxEventItem> items = Arrays.asList(new AppboxEventItem("item", "coffee beans"), new AppboxEventItem("count", "2"));
        assertTrue(AppboxCore.trackEvent(app, "purchase.done", items));
        assertTrue(AppboxTestSupport.storedEvent("purchase.done").startsWith("item=coffee+beans&count=2&pModel="));

        // Pausing and stopping the only activity sends the app to the background, which starts an
        // upload tagged with trigger background.
        main.pause().stop();
        await("upload", () -> receivedEvent("purchase.done") != null);
        JSONObject event = receivedEvent("purchase.done");
        assertEquals(userId, event.getString("user_uid"));
        assertEquals("background", event.getString("trigger"));
        // The same upload carries the install event, whose value includes the app version.
        assertTrue(receivedEvent("_install.sdk").getString("value").contains("appVer="));
        // An uploaded event is removed from the local store.
        assertEquals(null, AppboxTestSupport.storedEvent("purchase.done"));

        // After an update from a database file at schema version 1, events are stored again.
        AppboxTestSupport.drainExecutors();
        // Executors are drained first so that no pending write is still using the database while
        // the helper is closed; clearing the singleton makes the next trackEvent open the file
        // again.
        EventDatabaseHelper.instance.close();
        EventDatabaseHelper.instance = null;
        app.deleteDatabase("appbox_common.db");
        // A schema-version-1 file holding only an unrelated table is built by hand; trackEvent has
        // to upgrade it and still store the new event.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("appbox_common.db"), null);
        old.execSQL("CREATE TABLE tb_ssids (id integer)");
        old.setVersion(1);
        old.close();
        assertTrue(AppboxCore.trackEvent(app, "purchase.again", null));
        assertNotNull(AppboxTestSupport.storedEvent("purchase.again"));
    }

    @Test
    public void eventNamesAreChecked() {
        // A name starting with _S. is refused by trackEvent but accepted by trackEventUnsafe; a
        // name with a space, a null name, a 129-character name and an item with an empty key are
        // all refused.
        assertFalse(AppboxCore.trackEvent(app, "_S.app.active", null));
        assertTrue(AppboxCore.trackEventUnsafe(app, "_S.app.active", null));
        assertFalse(AppboxCore.trackEvent(app, "purchase done", null));
        assertFalse(AppboxCore.trackEvent(app, null, null));
        char[] longName = new char[129];
        Arrays.fill(longName, 'a');
        assertFalse(AppboxCore.trackEvent(app, new String(longName), null));
        assertFalse(AppboxCore.trackEvent(app, "purchase", Arrays.asList(new AppboxEventItem("", "x"))));
    }

    /**
     * Waits for either callback; onError stores the AppboxError, so the Boolean cast on return
     * throws and fails the test whenever the call errors.
     */
    private Boolean setStatus(AppboxPrivacyControlStatus status) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        AppboxCore.setPrivacyControlStatus(app, status, new AppboxAsyncCallback<Boolean>() {
            @Override
            public void onComplete(Boolean completed) {
                result.set(completed);
            }

            @Override
            public void onError(AppboxError error) {
                result.set(error);
            }
        });
        await("privacy status " + status, () -> result.get() != null);
        return (Boolean) result.get();
    }

    @Test
    public void privacyControlStoresEachStatusAndTellsTheServer() throws Exception {
        // While the APPBOX_USES_PRIVACY_CONTROL meta-data flag is off, setting Denied completes
        // with false and nothing counts as denied.
        assertFalse(AppboxCore.usesPrivacyControl(app));
        assertFalse(setStatus(AppboxPrivacyControlStatus.Denied));
        assertFalse(AppboxCore.checkPrivacyControlDenied(app));

        // Turning the flag on in the app's meta-data makes Accepted the default status.
        AppMetaData.getMetaData(app).putBoolean("APPBOX_USES_PRIVACY_CONTROL", true);
        assertEquals(AppboxPrivacyControlStatus.Accepted, AppboxCore.getPrivacyControlStatus(app));

        assertTrue(setStatus(AppboxPrivacyControlStatus.Denied));
        assertEquals(AppboxPrivacyControlStatus.Denied, AppboxCore.getPrivacyControlStatus(app));
        assertTrue(AppboxCore.checkPrivacyControlDenied(app));
        // Denying disables the user on the server and hides the local user id; accepting
        // re-enables that same user and brings the same id back.
        assertFalse(server.users.get(userId).getBoolean("enabled"));
        assertEquals(null, AppboxCore.getUserId(app));

        assertTrue(setStatus(AppboxPrivacyControlStatus.Accepted));
        assertEquals(AppboxPrivacyControlStatus.Accepted, AppboxCore.getPrivacyControlStatus(app));
        assertFalse(AppboxCore.checkPrivacyControlDenied(app));
        assertTrue(server.users.get(userId).getBoolean("enabled"));
        assertEquals(userId, AppboxCore.getUserId(app));
    }

    @Test
    public void webViewAsksForTheUserIdAndTracksEvents() {
        WebView webView = new WebView(main.get());
        AppboxWebViewUrlHandler handler = new AppboxWebViewUrlHandler();
        assertTrue(handler.shouldOverrideUrlLoading(webView, "appbox://core/user_uid?callback=onUserUid"));
        assertEquals("javascript:onUserUid(\"" + userId + "\")", shadowOf(webView).getLastLoadedUrl());
        assertFalse(handler.shouldOverrideUrlLoading(webView, "appbox://core/user_uid"));
        assertFalse(handler.shouldOverrideUrlLoading(webView, "https://shop.example/user_uid?callback=f"));
        assertFalse(handler.shouldOverrideUrlLoading(webView, "appbox://core/coupon?callback=f"));
        assertFalse(handler.shouldOverrideUrlLoading(webView, "mailto:info@shop.example"));

        // A new window opens only an http(s) link, in the browser.
        AppboxWebChromeClient chrome = new AppboxWebChromeClient(true);
        // A null href, an sms link and an https link are each tried; onCreateWindow returns false
        // every time, and only the https link starts an activity, with the link as its data.
        for (String href : new String[]{null, "sms:123", "https://shop.example/new"}) {
            shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, href));
            assertFalse(chrome.onCreateWindow(webView, false, true, null));
        }
        assertEquals("https://shop.example/new", shadowOf(main.get()).getNextStartedActivity().getDataString());
        // No second activity was started, so the null and sms hrefs opened nothing.
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        // The tracker turns the JSON attributes into key=value pairs like event items, so the
        // stored event begins with page=top.
        new AppboxWebViewTracker(webView).trackEvent("_web.view", "{\"page\":\"top\"}");
        assertTrue(AppboxTestSupport.storedEvent("_web.view").startsWith("page=top&"));
    }

    @Test
    public void networkImageViewShowsTheServersImage() throws Exception {
        NetworkImageView view = new NetworkImageView(main.get());
        // The image comes from the test server: 8 pixels wide and red at its centre.
        view.setImageUrl("https://static.appbox.test:18443/api/v1/image/ff0000.png");
        await("image", () -> view.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(8, bitmap.getWidth());
        assertEquals(Color.RED, bitmap.getPixel(4, 4));

        // A reused view shows its last URL, even when an earlier download ends later.
        NetworkImageView reused = new NetworkImageView(main.get());
        reused.setImageUrl("https://static.appbox.test:18443/api/v1/image/0000ff.png");
        reused.setImageUrl("https://static.appbox.test:18443/api/v1/image/ff0000.png");
        File blue = new File(app.getCacheDir(), "https___static.appbox.test_18443_api_v1_image_0000ff.png");
        // The shared fixedThreadPool is cast to ThreadPoolExecutor only to read its active count.
        ThreadPoolExecutor downloads = (ThreadPoolExecutor) AppboxConfig.getInstance().fixedThreadPool;
        // The wait ends once the earlier blue download is on disk and the pool is idle; idling the
        // main looper then delivers any late result, and the view must still show the red image
        // set last.
        await("the earlier download", () -> blue.exists() && downloads.getActiveCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.RED, ((BitmapDrawable) reused.getDrawable()).getBitmap().getPixel(4, 4));
    }

    @Test
    public void sectionGridShowsTheLastItemsOnly() {
        // A minimal grid of two columns, item height 40 and margin 4, whose clicks do nothing.
        AbstractAppboxSectionGridLayout<String> grid = new AbstractAppboxSectionGridLayout<String>(main.get()) {
            public int getColumnSize() {
                return 2;
            }

            public void onClickElement(String item) {
            }

            public int getItemHeight() {
                return 40;
            }

            public int getItemMargin() {
                return 4;
            }

            public View createBlockLayout(String item) {
                return new TextView(getContext());
            }
        };
        grid.setItems(Arrays.asList("a", "b", "c"));
        // After three items and then a single one, only one child is left, so setItems does not
        // keep the earlier items.
        grid.setItems(Arrays.asList("d"));
        assertEquals(1, grid.getChildCount());
    }
}
