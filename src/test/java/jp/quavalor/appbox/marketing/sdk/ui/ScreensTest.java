/*
 * Robolectric tests that open each marketing SDK screen (information lists, message views, in-app
 * messages, segments, settings, privacy control and info-section fragments) for a registered user
 * backed by the test support's fake server. Most tests run both the AppboxMarketing-prefixed
 * screen and its plain Appbox counterpart through the same steps. Lists, fetches and server calls
 * finish asynchronously, so each test acts on views and then idles the main looper or awaits a
 * condition before it asserts. Shared helpers read the next started activity, click list rows,
 * check the latest dialog, and run two WebView checks (a refused location prompt and an unhandled
 * link) that several message screens reuse.
 */
package jp.quavalor.appbox.marketing.sdk.ui;

import static com.valvodor.ssapp.AppboxTestSupport.await;
import static com.valvodor.ssapp.AppboxTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.valvodor.ssapp.AppboxTestSupport;
import com.valvodor.ssapp.MainActivity;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.quavalor.appbox.core.sdk.AppboxCore;
import jp.quavalor.appbox.core.sdk.AppboxCoreUtil;
import jp.quavalor.appbox.core.sdk.AppboxPrivacyControlStatus;
import jp.quavalor.appbox.core.sdk.common.AppboxConfig;
import jp.quavalor.appbox.core.sdk.common.AppMetaData;
import jp.quavalor.appbox.marketing.sdk.AppboxMarketingUtils;
import jp.quavalor.appbox.marketing.sdk.AppboxSettingUtils;
import jp.quavalor.appbox.marketing.sdk.R;
import jp.quavalor.appbox.marketing.sdk.common.PrefsStore;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ScreensTest {
    /**
     * The application context, used for strings, preferences and shadow permission control; set in
     * setUp.
     */
    private Application app;
    /**
     * The registered user's id, which keys the fake server's user records read by the assertions.
     */
    private String userId;

    @Before
    public void setUp() throws Exception {
        AppboxTestSupport.startRegistered();
        app = RuntimeEnvironment.getApplication();
        userId = AppboxCore.getUserId(app);
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist when the
        // test reads them.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickRow(ListView list, int position) {
        // The row view is built from the adapter with no recycled view, which lets the click run
        // without the ListView having been laid out; the idle then runs work the click posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    private static String startedScreen(Activity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getComponent() == null ? started.getDataString() : started.getComponent().getClassName();
    }

    private static AlertDialog shownAlert() {
        idle();
        // ShadowDialog keeps the last dialog created in the process, which may be one left from an
        // earlier step, so it is checked to be showing before use.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** A page asks for the location: the user is asked first, and refuses. */
    private static void refuseLocation(WebView webView) {
        // verifyNoInteractions proves the page's request is not answered before the user decides;
        // after the negative button the callback must get the origin with allow and retain both
        // false.
        GeolocationPermissions.Callback callback = mock(GeolocationPermissions.Callback.class);
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://shop.example", callback);
        verifyNoInteractions(callback);
        shownAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        verify(callback).invoke("https://shop.example", false, false);
    }

    /** A link that no app can open is not loaded, and the screen stays. */
    private void openLinkNoAppHandles(WebView webView) {
        // With activity checking on, starting an intent that no activity resolves fails, so the
        // unknown scheme has no handler; a true return means the WebView does not load the link
        // itself. Checking is turned off again so later starts in the test are not checked.
        shadowOf(app).checkActivities(true);
        WebResourceRequest link = mock(WebResourceRequest.class);
        when(link.getUrl()).thenReturn(Uri.parse("unknown-app://open"));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        shadowOf(app).checkActivities(false);
    }

    @Test
    public void infoListShowsEditsAndOpens() throws Exception {
        AppboxMarketingInfoListActivity screen = open(AppboxMarketingInfoListActivity.class, AppboxMarketingUiManager.getInfoListIntent(app));
        assertEquals(app.getString(R.string.appbox_info_list_header), screen.getSupportActionBar().getTitle().toString());
        ListView list = screen.findViewById(R.id.appbox_marketing_info_list_list_view);
        // The list fills asynchronously; the fake server holds two messages for this user.
        await("the list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        clickRow(list, 0);
        Intent message = shadowOf(screen).getNextStartedActivity();
        assertEquals(AppboxMarketingMessageViewActivity.class.getName(), message.getComponent().getClassName());
        // The top row opens message 1002, passed as a long extra named "id".
        assertEquals(1002L, message.getLongExtra("id", 0));

        // In edit mode, tapping row 0 selects message 1002 and the commit button removes it,
        // leaving only 1001.
        shadowOf(screen).clickMenuItem(R.id.appbox_marketing_menu_edit);
        idle();
        clickRow(list, 0);
        screen.findViewById(R.id.appbox_marketing_commit_button).performClick();
        idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1001L, list.getAdapter().getItemId(0));

        shadowOf(screen).clickMenuItem(R.id.appbox_marketing_menu_settings);
        assertEquals(AppboxMarketingSettingsActivity.class.getName(), startedScreen(screen));
    }

    @Test
    public void oldInfoListShowsEditsAndOpens() throws Exception {
        // Opened with no intent; this variant finds its list under android.R.id.list.
        AppboxInfoListActivity screen = open(AppboxInfoListActivity.class, null);
        await("the list", () -> screen.findViewById(android.R.id.list) != null
                && ((ListView) screen.findViewById(android.R.id.list)).getAdapter().getCount() == 2);

        clickRow(screen.findViewById(android.R.id.list), 1);
        Intent message = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), message.getComponent().getClassName());
        // Unlike the newer list, this screen starts MainActivity and passes the id as the string
        // "1001", and its row 1 holds message 1001.
        assertEquals("1001", message.getStringExtra("id"));

        screen.findViewById(R.id.appbox_imgbtn_edit).performClick();
        clickRow(screen.findViewById(android.R.id.list), 1);
        // Row 1 (message 1001) was selected in edit mode, so committing leaves only message 1002.
        screen.findViewById(R.id.appbox_edit_imgbtn_set).performClick();
        ListView list = screen.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1002L, list.getAdapter().getItemId(0));

        screen.findViewById(R.id.appbox_imgbtn_settings).performClick();
        assertEquals(AppboxMarketingSettingsActivity.class.getName(), startedScreen(screen));
    }

    @Test
    public void messageViewShowsTheMessageAndItsLink() throws Exception {
        AppboxMarketingMessageViewActivity text = open(AppboxMarketingMessageViewActivity.class, AppboxMarketingUiManager.getMessageViewIntent(app, 1001, 0L, true));
        await("the message", () -> "Welcome to SS".contentEquals(((TextView) text.findViewById(R.id.appbox_marketing_message_title)).getText()));
        assertEquals("Thank you for installing the app.", ((TextView) text.findViewById(R.id.appbox_marketing_message)).getText().toString());
        // Showing the message marks it read in the local store.
        assertTrue(AppboxMarketingUtils.getAppboxMessage(app, 1001).read);
        text.findViewById(R.id.appbox_marketing_open_url).performClick();
        assertEquals("https://shop.example/welcome", startedScreen(text));
        // Opening the message's link must also store a "_S.detail.openUrl" event.
        assertNotNull(AppboxTestSupport.storedEvent("_S.detail.openUrl"));

        AppboxMarketingMessageViewActivity html = open(AppboxMarketingMessageViewActivity.class, AppboxMarketingUiManager.getMessageViewIntent(app, 1002, 7L, true));
        idle();
        WebView webView = html.findViewById(R.id.appbox_marketing_html_message);
        assertEquals(View.VISIBLE, webView.getVisibility());
        // The HTML message goes to the WebView through loadDataWithBaseURL, so its markup is read
        // from the last such call.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Winter sale"));
        refuseLocation(webView);
        openLinkNoAppHandles(webView);

        // No message 999 exists, so a not-found alert is shown; the same alert must appear again
        // after the activity is recreated.
        ActivityController<AppboxMarketingMessageViewActivity> missing = Robolectric.buildActivity(AppboxMarketingMessageViewActivity.class,
                AppboxMarketingUiManager.getMessageViewIntent(app, 999, 0L, true)).setup();
        assertEquals(app.getString(R.string.appbox_message_error_not_found), shadowOf(shownAlert()).getMessage().toString());
        missing.recreate();
        assertEquals(app.getString(R.string.appbox_message_error_not_found), shadowOf(shownAlert()).getMessage().toString());

        // The app goes to the background while the message is fetched.
        PrefsStore.setMessagesReceived(app, false);
        // The latch occupies the single-thread executor, so the fetch for message 998 queues
        // behind it until the latch is released.
        CountDownLatch fetching = new CountDownLatch(1);
        AppboxConfig.getInstance().singleThreadExecutor.submit(() -> fetching.await(10, TimeUnit.SECONDS));
        Robolectric.buildActivity(AppboxMarketingMessageViewActivity.class, AppboxMarketingUiManager.getMessageViewIntent(app, 998, 0L, true))
                .setup().pause().saveInstanceState(new Bundle()).stop();
        fetching.countDown();
        // There is no assertion after this: the test passes as long as the late result is
        // delivered to the stopped screen without an exception.
        AppboxTestSupport.drainExecutors();
        idle();
    }

    @Test
    public void oldMessageViewShowsTheMessageAndItsLink() throws Exception {
        Intent intent = new Intent(app, AppboxMessageViewActivity.class).putExtra("id", "1001");
        AppboxMessageViewActivity screen = open(AppboxMessageViewActivity.class, intent);
        await("the message", () -> screen.findViewById(R.id.appbox_message_title) != null);
        assertEquals("Welcome to SS", ((TextView) screen.findViewById(R.id.appbox_message_title)).getText().toString());
        assertTrue(AppboxMarketingUtils.getAppboxMessage(app, 1001).read);
        screen.findViewById(R.id.appbox_open_url).performClick();
        assertEquals("https://shop.example/welcome", startedScreen(screen));

        AppboxMessageViewActivity html = open(AppboxMessageViewActivity.class, new Intent(app, AppboxMessageViewActivity.class).putExtra("id", "1002"));
        WebView webView = html.findViewById(R.id.appbox_html_message);
        assertEquals(View.VISIBLE, webView.getVisibility());
        refuseLocation(webView);
        shadowOf(app).checkActivities(true);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "unknown-app://open"));
        shadowOf(app).checkActivities(false);

        open(AppboxMessageViewActivity.class, new Intent(app, AppboxMessageViewActivity.class).putExtra("id", "999"));
        assertEquals(app.getString(R.string.appbox_message_error_not_found), shadowOf(shownAlert()).getMessage().toString());
    }

    private static Intent inapp(Class<? extends Activity> screen) {
        // The condition, message and delivery ids given here reappear as the prefix of the tracked
        // click event's payload.
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("inapp_html", "<p>Thanks</p>")
                .putExtra("condition_id", "301").putExtra("message_id", "8001").putExtra("delivery_id", "9001");
    }

    private static WebView inappWebView(Activity activity) {
        // The WebView is expected to be the first child of the first child of the content view; a
        // change in the in-app layout breaks this lookup.
        return (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    private static Activity tapInapp(Class<? extends Activity> screen, String url) {
        Activity activity = open(screen, inapp(screen));
        WebView webView = inappWebView(activity);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Thanks"));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        // Each handled inapp-message URL finishes the screen, whether it closes, opens settings or
        // tracks an action.
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void inappMessagesCloseOpenSettingsAndTrackActions() {
        // Both in-app screen variants run the same steps, and the events checked after the loop
        // may come from either.
        for (Class<? extends Activity> screen : List.of(AppboxMarketingInappMessageViewActivity.class, AppboxInappMessageViewActivity.class)) {
            assertEquals(null, startedScreen(tapInapp(screen, "inapp-message://close")));
            assertEquals(AppboxMarketingSettingsActivity.class.getName(), startedScreen(tapInapp(screen, "inapp-message://setting")));
            tapInapp(screen, "inapp-message://action?url=https%3A%2F%2Fshop.example%2Fsale&button_id=more&event_name=sale.view");
            refuseLocation(inappWebView(open(screen, inapp(screen))));
        }
        String click = AppboxTestSupport.storedEvent("_inapp.button_more.click");
        // The payload is passed as the failure message so a mismatch shows the stored text.
        assertTrue(click, click.startsWith("condition_id=301&message_id=8001&delivery_id=9001"));
        assertNotNull(AppboxTestSupport.storedEvent("sale.view"));
    }

    private void chooseSegment(Activity select, ListView options, int option, View send) {
        // Toggles the option rather than setting it, so the send runs with that option changed
        // from whatever state it started in.
        options.setItemChecked(option, !options.isItemChecked(option));
        send.performClick();
        assertTrue(select.isFinishing());
    }

    @Test
    public void segmentScreensLoadSelectAndSend() throws Exception {
        AppboxMarketingSegmentActivity screen = open(AppboxMarketingSegmentActivity.class, AppboxMarketingUiManager.getSegmentIntent(app));
        ListView segments = screen.findViewById(R.id.appbox_user_segment_list_view);
        await("the segments", () -> segments.getAdapter() != null && segments.getAdapter().getCount() == 2);
        ((ViewGroup) segments.getAdapter().getView(0, null, segments)).findViewById(R.id.appbox_user_segment_selected_label_container).performClick();
        ShadowActivity.IntentForResult selectIntent = shadowOf(screen).getNextStartedActivityForResult();
        AppboxMarketingSegmentSelectActivity select = open(AppboxMarketingSegmentSelectActivity.class, selectIntent.intent);
        chooseSegment(select, select.findViewById(R.id.appbox_segment_select_list_view), 1, select.findViewById(R.id.appbox_user_segment_select_button_send));
        // Hands the select screen's result back to the segment screen, as the system would on
        // return.
        shadowOf(screen).receiveResult(selectIntent.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        screen.findViewById(R.id.appbox_user_segment_send_button).performClick();
        await("the send", () -> screen.isFinishing());
        // After the send, the fake server must hold both options, "11" and "12", under segment key
        // "1".
        assertEquals("[\"11\",\"12\"]", server.users.get(userId).getJSONObject("segments").getJSONArray("1").toString());

        AppboxSegmentActivity old = open(AppboxSegmentActivity.class, null);
        ListView oldSegments = old.findViewById(R.id.appbox_user_segment_list_view);
        await("the segments", () -> oldSegments.getAdapter() != null && oldSegments.getAdapter().getCount() == 2);
        ((ViewGroup) oldSegments.getAdapter().getView(1, null, oldSegments)).findViewById(R.id.appbox_user_segment_selected_label_container).performClick();
        ShadowActivity.IntentForResult oldSelectIntent = shadowOf(old).getNextStartedActivityForResult();
        AppboxSegmentSelectActivity oldSelect = open(AppboxSegmentSelectActivity.class, oldSelectIntent.intent);
        chooseSegment(oldSelect, oldSelect.findViewById(R.id.appbox_segment_select_list_view), 0, oldSelect.findViewById(R.id.appbox_user_segment_select_button_send));
        shadowOf(old).receiveResult(oldSelectIntent.intent, shadowOf(oldSelect).getResultCode(), shadowOf(oldSelect).getResultIntent());
        // Removing the user from the fake server makes the send fail, so the failure dialog is
        // expected.
        server.users.remove(userId);
        old.findViewById(R.id.appbox_user_segment_send_button).performClick();
        await("the failure", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.appbox_user_segment_update_failed_dialog_message), shadowOf(shownAlert()).getMessage().toString());
    }

    @Test
    public void settingsChangeWhatTheServerHolds() throws Exception {
        // Both permissions are granted first, so turning push and location on needs no permission
        // answer in this test.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        AppboxMarketingSettingsActivity screen = open(AppboxMarketingSettingsActivity.class, AppboxMarketingUiManager.getSettingsIntent(app));
        screen.findViewById(R.id.appbox_marketing_push_check_layout).performClick();
        await("push on", () -> AppboxSettingUtils.isPushEnabled(app));
        // The same JSONObject is read again after push is turned off, so the fake server is
        // expected to update this record in place.
        JSONObject user = server.users.get(userId);
        assertTrue(user.getBoolean("push_enabled"));
        screen.findViewById(R.id.appbox_marketing_location_check_layout).performClick();
        await("location on", () -> AppboxSettingUtils.isLocationEnabled(app));

        screen.findViewById(R.id.appbox_marketing_location_mode_layout).performClick();
        AlertDialog sources = shownAlert();
        // Choosing item 1 and confirming must turn the stored location mode into
        // "|fused|bluetooth|".
        sources.getListView().performItemClick(sources.getListView(), 1, 1);
        sources.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("the mode", () -> "|fused|bluetooth|".equals(AppboxSettingUtils.getLocationMode(app)));

        // The screen is left before the server answers.
        ActivityController<AppboxMarketingSettingsActivity> left = Robolectric.buildActivity(AppboxMarketingSettingsActivity.class,
                AppboxMarketingUiManager.getSettingsIntent(app)).setup();
        left.get().findViewById(R.id.appbox_marketing_location_check_layout).performClick();
        // The screen is destroyed before the server answers, and location must still end up off.
        left.pause().stop().destroy();
        await("location off", () -> !AppboxSettingUtils.isLocationEnabled(app));
        idle();

        // With notifications denied, the plain settings screen turns push off.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AppboxSettingsActivity old = open(AppboxSettingsActivity.class, null);
        // The layout id is looked up by name at run time rather than through the R class.
        old.findViewById(old.getResources().getIdentifier("appbox_enabled_check_layout", "id", app.getPackageName())).performClick();
        await("push off", () -> !AppboxSettingUtils.isPushEnabled(app));
        assertFalse(user.getBoolean("push_enabled"));
        idle();
        // No dialog may stay showing once the push change is done.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        old.findViewById(R.id.appbox_imgbtn_back).performClick();
        assertEquals(MainActivity.class.getName(), startedScreen(old));
    }

    @Test
    public void privacyControlScreenAcceptsAndDenies() throws Exception {
        // Turns privacy control on through app metadata before either screen opens.
        AppMetaData.getMetaData(app).putBoolean("APPBOX_USES_PRIVACY_CONTROL", true);
        AppboxPrivacyControlActivity deny = open(AppboxPrivacyControlActivity.class, null);
        assertEquals("file:///android_asset/privacy_terms_sample.html",
                shadowOf((WebView) deny.findViewById(R.id.appbox_privacy_control_webview)).getLastLoadedUrl());
        deny.findViewById(R.id.appbox_privacy_control_deny_button).performClick();
        await("the denial", deny::isFinishing);
        // Denying still finishes with RESULT_OK; the choice is read from the stored privacy status
        // instead.
        assertEquals(Activity.RESULT_OK, shadowOf(deny).getResultCode());
        assertEquals(AppboxPrivacyControlStatus.Denied, AppboxCore.getPrivacyControlStatus(app));

        AppboxPrivacyControlActivity accept = open(AppboxPrivacyControlActivity.class, null);
        accept.findViewById(R.id.appbox_privacy_control_accept_button).performClick();
        await("the consent", accept::isFinishing);
        assertEquals(AppboxPrivacyControlStatus.Accepted, AppboxCore.getPrivacyControlStatus(app));
        // Accepting must also set the user's "enabled" flag on the fake server.
        assertTrue(server.users.get(userId).getBoolean("enabled"));
    }

    @Test
    public void infoSectionsListTheNewestMessages() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // One section comes from the core utility; the other is built directly with an item count
        // of 5 and the category "sale".
        Fragment newest = AppboxCoreUtil.getInfoSectionFragment(1, null);
        Fragment sales = new jp.quavalor.appbox.marketing.sdk.ui.fragment.AppboxInfoSectionFragment();
        android.os.Bundle arguments = new android.os.Bundle();
        arguments.putInt("KEY_ITEM_COUNT", 5);
        arguments.putString("KEY_CATEGORY_NAME", "sale");
        sales.setArguments(arguments);
        // commitNow makes both fragments create their views at once, so requireView works in the
        // loop below.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, newest, "newest").add(android.R.id.content, sales, "sales").commitNow();
        for (Fragment section : List.of(newest, sales)) {
            ViewGroup messages = section.requireView().findViewById(R.id.appbox_section_message_container);
            // Each section is expected to show exactly one message, "Winter sale", once it has
            // loaded.
            await("the section", () -> messages.getChildCount() == 1);
            assertEquals("Winter sale", ((TextView) messages.getChildAt(0).findViewById(R.id.appbox_info_list_title)).getText().toString());
        }
    }
}
