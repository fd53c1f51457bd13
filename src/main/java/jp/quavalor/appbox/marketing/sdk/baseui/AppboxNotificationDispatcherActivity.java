/*
 * Relays a tapped push notification: onCreate reads two Intent extras, "activity" and "payload",
 * hands both to the callback dispatcher, starts the activity Intent in a new task when the
 * dispatcher returns true, records a push-open event with the message and pattern ids, and then
 * finishes without showing a UI.
 */
package jp.quavalor.appbox.marketing.sdk.baseui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.quavalor.appbox.core.sdk.AppboxCore;
import jp.quavalor.appbox.core.sdk.tracking.AppboxTrackEventMarketing;
import jp.quavalor.appbox.marketing.sdk.common.AppboxCallbackDispatcher;
import jp.quavalor.appbox.marketing.sdk.common.PLog;

/**
 * Push notification handler. (Deeplink utility)
 */
public class AppboxNotificationDispatcherActivity extends Activity {

    private void dispatchNotification() {
        PLog.d("<NOTIFY> NotificationDispatcher.");

        // When privacy control is denied, nothing is started or tracked, but onCreate still
        // finishes the activity.
        if (AppboxCore.checkPrivacyControlDenied(this)) return;

        Intent intentActivity = null;
        Intent intentPayload = null;

        // A missing or non-Intent extra ends dispatch early, so no activity starts and no open
        // event is tracked.
        if (getIntent().getParcelableExtra("activity") instanceof Intent) {
            intentActivity = getIntent().getParcelableExtra("activity");
        } else {
            PLog.e("<NOTIFY> Activity intent is null or not an instance of Intent");
            return;
        }

        if (getIntent().getParcelableExtra("payload") instanceof Intent) {
            intentPayload = getIntent().getParcelableExtra("payload");
        } else {
            PLog.e("<NOTIFY> Payload intent is null or not an instance of Intent.");
            return;
        }

        boolean isNotificationEnabled = AppboxCallbackDispatcher.notifyInfoTapAction(this, intentActivity, intentPayload);
        if (isNotificationEnabled) {
            // The flag is ORed in so that any flags already set on the activity Intent are kept.
            intentActivity.setFlags(intentActivity.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intentActivity);
        }

        // Track push open event.
        String messageId = intentActivity.getStringExtra("id");
        String patternId = intentActivity.getStringExtra("pattern_id");
        // The open event is tracked even when the dispatcher returned false and no activity was
        // started.
        AppboxTrackEventMarketing.pushOpen(this, messageId, patternId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dispatchNotification();
        finish();
    }
}
