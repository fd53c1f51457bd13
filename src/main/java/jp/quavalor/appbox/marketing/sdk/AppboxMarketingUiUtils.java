/*
 * Holds the SDK's UI actions, such as the main activity, segment dialog, message screens, URLs,
 * notifications and channel settings, behind static methods that pass straight to helper classes.
 * Only showSegmentDialog carries logic of its own, gating on SDK and privacy state before choosing
 * which dialog to show. The deprecated methods still work and delegate like the rest.
 */
package jp.quavalor.appbox.marketing.sdk;

import android.app.Activity;
import android.content.Context;

import jp.quavalor.appbox.core.sdk.AppboxCore;
import jp.quavalor.appbox.core.sdk.exception.InvalidArgumentException;
import jp.quavalor.appbox.marketing.sdk.common.AppUtils;
import jp.quavalor.appbox.marketing.sdk.common.AppboxMarketingDialogHelper;
import jp.quavalor.appbox.marketing.sdk.common.OptinFragment;
import jp.quavalor.appbox.marketing.sdk.data.AppboxInappMessage;
import jp.quavalor.appbox.marketing.sdk.data.AppboxMessage;
import jp.quavalor.appbox.marketing.sdk.event.EventManager;
import jp.quavalor.appbox.marketing.sdk.manager.ApiVersionChecker;
import jp.quavalor.appbox.marketing.sdk.manager.LimitConfig;
import jp.quavalor.appbox.marketing.sdk.manager.SegmentHelper;
import jp.quavalor.appbox.marketing.sdk.manager.UserManager;

public final class AppboxMarketingUiUtils {

    public static void goToMainActivity(Activity activity) {
        SegmentHelper.launchMainActivity(activity);
    }

    @Deprecated
    public static boolean showInappMessage(Context context, AppboxInappMessage message) {
        return EventManager.showInappMessage(context, message);
    }

    /**
     * Returns without showing anything until the SDK is initialized and privacy control allows it.
     * If opt-in is still required, the opt-in fragment is shown instead of the segment dialog. The
     * integer arguments 4 and 14 are the dialog kinds expected by those helpers.
     */
    public static void showSegmentDialog(Activity activity) {
        // Checked first so that nothing below runs against an uninitialized SDK.
        if (!UserManager.isSdkInitialized(activity)) {
            return;
        }
        if (AppboxCore.checkPrivacyControlDenied(activity)) {
            return;
        }

        if (AppUtils.isOptinRequired(activity)) {
            new OptinFragment().show(activity, 4);
        } else {
            AppboxMarketingDialogHelper.show(activity, 14);
        }
    }

    @Deprecated
    public static boolean showSegmentSettings(Context context) {
        return SegmentHelper.openSegmentList(context);
    }

    @Deprecated
    public static void showAppboxSettings(Context context) {
        SegmentHelper.openSettings(context);
    }

    @Deprecated
    public static void showAppboxList(Context context) {
        SegmentHelper.openMessageList(context);
    }

    @Deprecated
    public static void showMessageView(Context context, long messageId, boolean read) {
        // This older overload has no pattern id, so it passes 0L for it.
        SegmentHelper.openMessageView(context, messageId, 0L, read);
    }

    @Deprecated
    public static void showMessageView(Context context, long messageId, long patternId,
                                       boolean read) {
        SegmentHelper.openMessageView(context, messageId, patternId, read);
    }

    @Deprecated
    public static void showMessageView(Context context, AppboxMessage message) {
        SegmentHelper.openMessageView(context, message);
    }

    /**
     * Declares InvalidArgumentException because SegmentHelper may reject the message. Callers must
     * catch it.
     */
    public static void openUrl(Context context, AppboxMessage message) throws InvalidArgumentException {
        SegmentHelper.handleMessageUrl(context, message);
    }

    /**
     * Clears only the notification with this id, while the overload below takes no id.
     */
    public static void clearNotification(Context context, long notificationId) {
        ApiVersionChecker.clearNotification(context, notificationId);
    }

    public static void clearNotification(Context context) {
        ApiVersionChecker.clearNotification(context);
    }

    public static void showChannelNotificationSettings(Context context) {
        LimitConfig.openNotificationSettings(context);
    }

    private AppboxMarketingUiUtils() {
    }

}
