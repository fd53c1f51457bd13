/*
 * Robolectric tests that drive the marketing SDK's opt-in flows (information, segment, push and
 * location) from a registered MainActivity, answering each prompt as a user would. setUp names
 * RecordingCallback in the app metadata and empties its list, so each test can assert exactly
 * which opt-ins reported their end. Dialogs and their results pass through the main looper, so it
 * is idled after each start or click before anything is checked. Permission answers go straight to
 * the opt-in step's fragment, which is found by its tag.
 */
package jp.quavalor.appbox.marketing.sdk;

import static com.valvodor.ssapp.AppboxTestSupport.runJobs;
import static com.valvodor.ssapp.AppboxTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.valvodor.ssapp.AppboxTestSupport;
import com.valvodor.ssapp.MainActivity;

import java.util.ArrayList;
import java.util.List;

import jp.quavalor.appbox.core.sdk.AppboxCore;
import jp.quavalor.appbox.core.sdk.common.AppMetaData;
import jp.quavalor.appbox.marketing.sdk.callback.AppboxBaseCallback;
import jp.quavalor.appbox.marketing.sdk.common.PrefsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class OptinTest {
    /** The app's callback, named by APPBOX_CALLBACK_CLASS: records the opt-ins that ended. */
    public static class RecordingCallback extends AppboxBaseCallback {
        /**
         * Static, so it is shared by every test in the class; setUp clears it before each test so
         * entries from an earlier test never reach an assertion.
         */
        static final List<String> ENDED = new ArrayList<>();

        @Override
        public void onInformationOptInEnded(Context context) {
            ENDED.add("information");
        }

        @Override
        public void onPushOptInEnded(Context context) {
            ENDED.add("push");
        }

        @Override
        public void onLocationOptInEnded(Context context) {
            ENDED.add("location");
        }
    }

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = AppboxTestSupport.startRegistered().get();
        // Registered before any opt-in starts, so the ended callbacks asserted below reach this
        // recording class.
        AppMetaData.getMetaData(activity).putString("APPBOX_CALLBACK_CLASS", RecordingCallback.class.getName());
        RecordingCallback.ENDED.clear();
    }

    private static Dialog shownDialog() {
        // Dialogs are shown through tasks posted to the main looper; idling runs them so the
        // latest dialog exists and is showing before it is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The opt-in step's fragment gets the permission result the user gave. */
    private void answerPermissions(int step, int requestCode, String... permissions) {
        // The array stays all zeros, which equals PackageManager.PERMISSION_GRANTED, so every
        // listed permission is reported as granted; grantPermissions makes the app's real
        // permission state agree with that answer.
        int[] results = new int[permissions.length];
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // The tag is "Optional_Fragment_" plus the step, e.g. step 2 gives "Optional_Fragment_2";
        // these tests use step 1 for push and step 2 for location.
        Fragment fragment = activity.getFragmentManager().findFragmentByTag("Optional_Fragment_" + step);
        fragment.onRequestPermissionsResult(requestCode, permissions, results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void informationOptinAsksOnce() {
        AppboxMarketing.startInformationOptin(activity);
        ((AlertDialog) shownDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PrefsStore.getFlag(activity, "appbox_optin_information"));
        assertEquals(List.of("information"), RecordingCallback.ENDED);

        // Counts the dialogs shown so far; once the flag is set, a second start must show none,
        // which proves the information opt-in asks only once.
        int shown = ShadowDialog.getShownDialogs().size();
        AppboxMarketing.startInformationOptin(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void segmentOptinOpensTheSegmentSettings() {
        AppboxMarketingUiUtils.showSegmentDialog(activity);
        ((AlertDialog) shownDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(jp.quavalor.appbox.marketing.sdk.R.string.appbox_class_segment),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The segment step's fragment, tag number 4, must be gone once the segment settings screen
        // has been started.
        assertEquals(null, activity.getFragmentManager().findFragmentByTag("Optional_Fragment_4"));
    }

    @Test
    public void pushOptinTakesTheNotificationPermission() throws Exception {
        AppboxMarketing.setToken(activity, "fcm-token-5");
        AppboxMarketing.startPushOptin(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // Step 1 with request code 3 answers the notification permission request of the push
        // opt-in.
        answerPermissions(1, 3, Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(AppboxSettingUtils.isPushEnabled(activity));
        assertTrue(PrefsStore.getFlag(activity, "appbox_optin_push"));
        assertEquals(List.of("push"), RecordingCallback.ENDED);
        // Runs the queued jobs so the fake server receives the push setting before the user record
        // is read.
        runJobs();
        assertTrue(server.users.get(AppboxCore.getUserId(activity)).getBoolean("push_enabled"));
    }

    @Test
    public void locationOptinAsksForBackgroundLocationToo() {
        AppboxMarketing.startLocationOptin(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // Request code 1 answers the foreground location request; this alone enables location but
        // does not end the opt-in.
        answerPermissions(2, 1, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(AppboxSettingUtils.isLocationEnabled(activity));

        Dialog background = shownDialog();
        background.findViewById(jp.quavalor.appbox.marketing.sdk.R.id.appbox_background_location_positive).performClick();
        // The callback must not fire yet: the location opt-in ends only after the background
        // location request has been answered.
        assertTrue(RecordingCallback.ENDED.isEmpty());
        // Request code 2 in the same step 2 fragment answers the background location request that
        // the dialog's positive button starts.
        answerPermissions(2, 2, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertTrue(PrefsStore.getFlag(activity, "appbox_optin_location"));
        assertEquals(List.of("location"), RecordingCallback.ENDED);
        assertEquals(PackageManager.PERMISSION_GRANTED, activity.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION));
    }
}
