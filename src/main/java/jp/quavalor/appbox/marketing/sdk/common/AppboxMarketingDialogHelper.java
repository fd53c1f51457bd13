/*
 * Builds and shows AlertDialogs picked by an integer type in one switch inside show, and
 * showDialog, showProgressDialog and showOptinDialog only forward to it. The opt-in dialogs write
 * a preference flag that marks the question as answered and then tell AppboxCallbackDispatcher it
 * ended. The loading and sending dialogs have no button and can't be cancelled, so only a dismiss
 * of the returned instance removes them. showGeolocationPrompt stands apart: it answers a WebView
 * location request and stores nothing.
 */
package jp.quavalor.appbox.marketing.sdk.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.GeolocationPermissions;

import jp.quavalor.appbox.core.sdk.AppboxCore;
import jp.quavalor.appbox.marketing.sdk.AppboxMarketingUiUtils;
import jp.quavalor.appbox.marketing.sdk.R;
import jp.quavalor.appbox.marketing.sdk.device.DeviceManager;
import jp.quavalor.appbox.marketing.sdk.manager.AppboxManager;
import jp.quavalor.appbox.marketing.sdk.manager.LimitConfig;

/**
 * The SDK's dialogs, asked for by number; each is shown and returned.
 * 0 loading, 3 network error, 4 message not found, 5 sending, 6 sending failed, 7 not registered
 * yet, 8 the user id, 11-13 the information, push and location opt-ins (where the opt-in screen
 * can't ask for permissions), 14 the segment opt-in, 15 the app's notification settings.
 */
public final class AppboxMarketingDialogHelper {

    /**
     * An unknown type throws IllegalArgumentException before any dialog is created; a known one is
     * shown before it is returned, so the activity must still be alive.
     */
    public static AlertDialog show(final Activity activity, int type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        switch (type) {
            case 0:
            case 5:
                // No button and no cancel: back does nothing, so this stays up until the caller
                // dismisses the returned dialog.
                builder.setMessage(type == 0 ? R.string.appbox_loading : R.string.appbox_sending).setCancelable(false);
                break;
            case 3:
            case 4:
                // OK finishes the activity, and cancel is off, so closing the screen is the only
                // way out of this dialog.
                builder.setTitle(R.string.appbox_error)
                        .setMessage(type == 3 ? R.string.appbox_message_error_network : R.string.appbox_message_error_not_found)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> activity.finish())
                        .setCancelable(false);
                break;
            case 6:
            case 7:
                // Unlike 3 and 4, these only inform: OK closes the dialog and the screen stays
                // open.
                builder.setTitle(R.string.appbox_error)
                        .setMessage(type == 6 ? R.string.appbox_settings_error_send : R.string.appbox_error_not_registered)
                        .setPositiveButton(android.R.string.ok, null);
                break;
            case 8:
                builder.setTitle(R.string.appbox_user_id)
                        .setMessage(String.valueOf(AppboxCore.getUserId(activity)))
                        .setPositiveButton(android.R.string.ok, null);
                break;
            case 11:
                builder.setTitle(R.string.appbox_information)
                        .setMessage(PrefsStore.usesAnalytics(activity) ? R.string.appbox_init_agreement_message_analytics : R.string.appbox_init_agreement_message)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            PrefsStore.putBoolean(activity, "appbox_optin_information", true);
                            AppboxCallbackDispatcher.notifyInformationOptInEnded(activity);
                        });
                break;
            case 12:
                // One listener serves both buttons and tells them apart by which: the push setting
                // follows the choice, while the status send, the answered flag, the status check
                // and the callback run either way.
                DialogInterface.OnClickListener push = (dialog, which) -> {
                    PrefsStore.setEnabled(activity, which == DialogInterface.BUTTON_POSITIVE);
                    AppUtils.sendBroadcastAction(activity, "jp.quavalor.appbox.marketing.sdk.action.SEND_USER_STATUS");
                    PrefsStore.putBoolean(activity, "appbox_optin_push", true);
                    AppboxManager.checkStatus(activity);
                    AppboxCallbackDispatcher.notifyPushOptInEnded(activity);
                };
                builder.setTitle(R.string.appbox_init_push_title)
                        .setMessage(activity.getString(R.string.appbox_init_push_message, AppUtils.getAppName(activity)))
                        .setPositiveButton(android.R.string.ok, push)
                        .setNegativeButton(R.string.appbox_init_dont_allow, push);
                break;
            case 13:
                DialogInterface.OnClickListener location = (dialog, which) -> {
                    // Only OK turns location on and starts monitoring; the other button leaves the
                    // stored setting as it was, yet still marks the opt-in answered and sends the
                    // status.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        PrefsStore.setLocationEnabled(activity, true);
                        DeviceManager.startLocationMonitoring(activity);
                    }
                    PrefsStore.putBoolean(activity, "appbox_optin_location", true);
                    AppUtils.sendBroadcastAction(activity, "jp.quavalor.appbox.marketing.sdk.action.SEND_USER_STATUS");
                    AppboxCallbackDispatcher.notifyLocationOptInEnded(activity);
                };
                builder.setTitle(R.string.appbox_init_location_title)
                        .setMessage(activity.getString(R.string.appbox_init_location_message, AppUtils.getAppName(activity)))
                        .setPositiveButton(android.R.string.ok, location)
                        .setNegativeButton(R.string.appbox_init_dont_allow, location);
                break;
            case 14:
                builder.setTitle(R.string.appbox_init_segment_title)
                        .setMessage(activity.getString(R.string.appbox_init_segment_message, AppUtils.getAppName(activity)))
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> AppboxMarketingUiUtils.showSegmentSettings(activity))
                        .setNegativeButton(R.string.appbox_init_skip, null);
                break;
            case 15:
                builder.setTitle(R.string.appbox_notification_settings_title)
                        .setMessage(R.string.appbox_notification_settings_message)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> LimitConfig.openNotificationSettings(activity))
                        .setNegativeButton(android.R.string.cancel, null);
                break;
            default:
                throw new IllegalArgumentException("dialog " + type);
        }
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Asks the user whether the page's origin may use the location, and gives the callback the
     * answer for this request only.
     */
    public static void showGeolocationPrompt(Context context, final String origin, final GeolocationPermissions.Callback callback) {
        // Both buttons share this listener, and the third argument false asks WebView not to keep
        // the answer; with cancel off, the callback runs once a button is pressed.
        DialogInterface.OnClickListener answer = (dialog, which) -> callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
        new AlertDialog.Builder(context)
                .setTitle(R.string.appbox_init_location_title)
                .setMessage(context.getString(R.string.appbox_init_location_message, origin))
                .setPositiveButton(android.R.string.ok, answer)
                .setNegativeButton(R.string.appbox_init_dont_allow, answer)
                .setCancelable(false)
                .show();
    }

    /**
     * This and the next two wrappers behave exactly like show and accept every type it does.
     */
    public static AlertDialog showDialog(Activity activity, int type) {
        return show(activity, type);
    }

    public static AlertDialog showProgressDialog(Activity activity, int type) {
        return show(activity, type);
    }

    public static AlertDialog showOptinDialog(Activity activity, int type) {
        return show(activity, type);
    }

    private AppboxMarketingDialogHelper() {
    }
}
