/*
 * Robolectric tests that drive MainActivity's two Flutter method channels the way Dart does.
 * Answers on the Appbox channel are checked against the SDK and against the users and events the
 * server recorded. On the login channel, showLogin is answered only after the login screens
 * finish. Each test starts from a fresh application with a registered user. The login tests play
 * the activity chain by hand: they start each requested activity, act through the login page's
 * WebView client, and feed each result back to the activity that asked for it.
 */
package com.valvodor.ssapp;

import static com.valvodor.ssapp.AppboxTestSupport.await;
import static com.valvodor.ssapp.AppboxTestSupport.callFromDart;
import static com.valvodor.ssapp.AppboxTestSupport.runJobs;
import static com.valvodor.ssapp.AppboxTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.valvodor.ssapp.appbox.AppboxPlugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import auth.AuthUrls;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import jp.co.valvilio.pointpartner.partnersdk.R;
import jp.co.valvilio.pointpartner.partnersdk.RPCLoginActivity;
import jp.co.valvilio.pointpartner.partnersdk.RPCManager;
import jp.co.valvilio.sdtd.user.ui.LoginWebViewActivity;
import jp.quavalor.appbox.core.sdk.AppboxCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AppChannelsTest {
    /**
     * These channel names must match those the app registers, or calls get no reply and the waits
     * time out.
     */
    private static final String APPBOX = "com.valvodor.ss/methods/appbox";
    private static final String LOGIN = "com.valvodor.ss/rakuten";

    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new application, a resumed MainActivity and a registered user id, with
        // server and SDK state cleared first.
        main = AppboxTestSupport.startRegistered();
    }

    private Object call(String method, Object arguments) throws Exception {
        AppboxTestSupport.Reply reply = callFromDart(main.get(), APPBOX, method, arguments);
        // Folds the three reply kinds into one comparable value: an error becomes "error <code>",
        // a missing handler becomes "not implemented", and anything else is the returned value.
        return reply.errorCode != null ? "error " + reply.errorCode : reply.notImplemented ? "not implemented" : reply.value;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void appboxChannelAnswersFromTheSdkAndTheServer() throws Exception {
        String userId = AppboxCore.getUserId(main.get());
        assertEquals(userId, call("getUserId", null));

        assertEquals(true, call("setToken", "fcm-token-1"));
        // The token reaches the server only through queued job-service work, so the jobs must run
        // before the server is checked.
        runJobs();
        assertEquals("fcm-token-1", server.users.get(userId).getString("token"));

        List<Map<String, Object>> messages = (List<Map<String, Object>>) call("getAppboxAllMessages", null);
        assertEquals(2, messages.size());
        assertEquals("Winter sale", messages.get(0).get("title"));
        assertEquals("Welcome to SS", messages.get(1).get("title"));
        assertEquals(false, messages.get(1).get("read"));
        // Message 1001 is the second entry of the list, so marking it read flips index 1 only.
        assertEquals(true, call("changeMessageToRead", 1001));
        messages = (List<Map<String, Object>>) call("getAppboxAllMessages", null);
        assertEquals(true, messages.get(1).get("read"));
        assertEquals(false, messages.get(0).get("read"));

        assertEquals(false, call("isPushEnabled", null));
        // This call is made directly rather than through call() so that the thread that delivered
        // the reply can be read too.
        AppboxTestSupport.Reply pushReply = callFromDart(main.get(), APPBOX, "setPushEnabled", null);
        assertEquals("{}", pushReply.value);
        // Flutter expects method-channel results on the main thread.
        assertSame(Looper.getMainLooper().getThread(), pushReply.thread);
        assertEquals(true, call("isPushEnabled", null));
        assertTrue(server.users.get(userId).getBoolean("push_enabled"));

        // The location permission is granted first so that setLocationEnabled can take effect.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(false, call("isLocationEnabled", null));
        assertEquals("{}", call("setLocationEnabled", null));
        assertEquals(true, call("isLocationEnabled", null));
        assertTrue(server.users.get(userId).getBoolean("location_enabled"));

        Map<String, Object> ids = new HashMap<>();
        // The same map, a long messageId and an int patternId, serves the detail events, and with
        // a url added it also serves logOpenUrl.
        ids.put("messageId", 1002L);
        ids.put("patternId", 7);
        assertEquals(true, call("logListAppear", null));
        assertEquals(true, call("logListDisappear", null));
        assertEquals(true, call("logDetailAppear", ids));
        assertEquals(true, call("logDetailDisappear", ids));
        ids.put("url", "https://shop.example/sale");
        assertEquals(true, call("logOpenUrl", ids));
        // Each log call must leave an event of that name in the SDK's local event table.
        for (String event : new String[]{"_S.list.appear", "_S.list.disappear", "_S.detail.appear", "_S.detail.disappear", "_S.detail.openUrl"}) {
            assertNotNull(event, AppboxTestSupport.storedEvent(event));
        }

        // A String id where a number is expected, or missing ids, give error 500, and
        // deleteMessage has no handler.
        assertEquals("error 500", call("changeMessageToRead", "1001"));
        assertEquals("error 500", call("logDetailAppear", null));
        assertEquals("not implemented", call("deleteMessage", 1001));

        ((AppboxPlugin) main.get().getFlutterEngine().getPlugins().plugins.get(0)).onDetachedFromActivity();
        // Once the plugin is detached from its activity, calls that need the activity fail with
        // error 500.
        assertEquals("error 500", call("setLocationEnabled", null));
    }

    @Test
    public void appboxChannelRefusesCallsUntilAnActivityIsAttached() {
        AppboxTestSupport.Reply reply = new AppboxTestSupport.Reply();
        // A plugin that was never attached to an activity answers even getUserId with error 500.
        new AppboxPlugin(new BinaryMessenger()).onMethodCall(new MethodCall("getUserId", null), reply);
        assertEquals("500", reply.errorCode);
    }

    /**
     * Starts, as Android would, the login MainActivity asked for: the login SDK's screen, then the
     * login page that screen opens, which finishes on the given action.
     */
    private void login(java.util.function.Consumer<LoginWebViewActivity> action) throws Exception {
        // showLogin must not answer yet. Its reply comes only after the login chain ends, and is
        // read later through pendingReply.
        assertNull(callFromDartLater("showLogin"));
        // MainActivity starts the login SDK's screen for a result, and that screen in turn starts
        // the web login page for a result.
        ShadowActivity.IntentForResult sdkStarted = shadowOf(main.get()).getNextStartedActivityForResult();
        Activity sdkScreen = Robolectric.buildActivity(RPCLoginActivity.class, sdkStarted.intent).setup().get();
        ShadowActivity.IntentForResult pageStarted = shadowOf(sdkScreen).getNextStartedActivityForResult();
        LoginWebViewActivity page = Robolectric.buildActivity(LoginWebViewActivity.class, pageStarted.intent).setup().get();
        action.accept(page);
        assertTrue(page.isFinishing());
        // Results go back innermost first: the page's result to the SDK screen, then the SDK
        // screen's result to MainActivity, which then answers the pending call.
        shadowOf(sdkScreen).receiveResult(pageStarted.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        shadowOf(main.get()).receiveResult(sdkStarted.intent, shadowOf(sdkScreen).getResultCode(), shadowOf(sdkScreen).getResultIntent());
    }

    /**
     * Holds the reply to the latest showLogin call. It is written by callFromDartLater and read by
     * pendingReply, so each login needs its pendingReply before the next login starts.
     */
    private AppboxTestSupport.Reply pending;

    private Object callFromDartLater(String method) {
        pending = new AppboxTestSupport.Reply();
        main.get().getFlutterEngine().getDartExecutor().getBinaryMessenger().invokeMethod(LOGIN, method, null, pending);
        return pending.value;
    }

    private Object pendingReply() throws Exception {
        // The wait ends as soon as either a value or an error code has arrived.
        await("the login reply", () -> pending.value != null || pending.errorCode != null);
        return pending.errorCode != null ? "error " + pending.errorCode : pending.value;
    }

    private static void redirect(LoginWebViewActivity screen, String query) {
        WebView webView = screen.findViewById(R.id.user__webview);
        // Builds the provider's redirect URL for the jid_web alias with the given query, and
        // requires the page's client to intercept it.
        String url = AuthUrls.provider.get().getRedirectUrl("jid_web") + query;
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
    }

    @Test
    public void loginChannelAnswersTheBarcodeOfTheLogin() throws Exception {
        // Backing out of the page answers with an empty string and leaves the user logged out.
        login(screen -> screen.getOnBackPressedDispatcher().onBackPressed());
        assertEquals("", pendingReply());
        assertFalse(RPCManager.isLoggedIn());

        login(screen -> redirect(screen, "?code=code-1"));
        Object barcode = pendingReply();
        // A code yields a 16-character barcode and logs the user in, and a second code yields a
        // different barcode.
        assertEquals(16, barcode.toString().length());
        assertTrue(RPCManager.isLoggedIn());
        login(screen -> redirect(screen, "?code=code-2"));
        assertNotEquals(barcode, pendingReply());

        assertEquals(true, callFromDart(main.get(), LOGIN, "logout", null).value);
        assertFalse(RPCManager.isLoggedIn());
        // The login channel has no handler for register.
        assertTrue(callFromDart(main.get(), LOGIN, "register", null).notImplemented);
    }

    @Test
    public void loginScreenKeepsTheLoginSiteAndReturnsTheCode() {
        Intent intent = new LoginWebViewActivity.IntentBuilder(main.get()).setJidWebAlias().setTitle("Login").build();
        ActivityController<LoginWebViewActivity> controller = Robolectric.buildActivity(LoginWebViewActivity.class, intent).setup();
        LoginWebViewActivity screen = controller.get();
        WebView webView = screen.findViewById(R.id.user__webview);
        // The page first loads the login URL for the jid_web alias.
        assertEquals(AuthUrls.provider.get().getLoginUrl("jid_web"), shadowOf(webView).getLastLoadedUrl());
        assertEquals("Login", screen.getSupportActionBar().getTitle());

        android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();
        // Only the login site's own page loads in place. Other https links, including another host
        // with a similar login path, are handed to an outside activity, seen as the data of the
        // next started activity.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://grp03.id.auth.example/rms/nid/login2"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://help.example/faq"));
        assertEquals("https://help.example/faq", shadowOf(screen).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://myauth.example/rms/nid/login"));
        assertEquals("https://myauth.example/rms/nid/login", shadowOf(screen).getNextStartedActivity().getDataString());
        // With checkActivities(true), starting an activity that nothing handles throws. Returning
        // true here shows the unknown scheme is absorbed without finishing the screen.
        shadowOf(screen.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "unknown-app://open"));
        assertFalse(screen.isFinishing());

        // A load error swaps the WebView for the error view, and the refresh button swaps them
        // back.
        client.onReceivedError(webView, -2, "offline", "https://grp03.id.auth.example/rms/nid/login");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.user__webview_error).getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        screen.findViewById(R.id.user__btn_webview_refresh).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.user__webview_error).getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());

        // Passing through the locationfwd page before the redirect makes the result carry the
        // register extra as true.
        client.onPageStarted(webView, "https://grp03.id.auth.example/rms/nid/locationfwd", null);
        redirect(screen, "?code=abc");
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("abc", shadowOf(screen).getResultIntent().getStringExtra("code"));
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("register", false));

        LoginWebViewActivity other = Robolectric.buildActivity(LoginWebViewActivity.class, intent).setup().get();
        // A redirect carrying an error instead of a code cancels and finishes the page.
        redirect(other, "?error=denied");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
        assertTrue(other.isFinishing());
    }
}
