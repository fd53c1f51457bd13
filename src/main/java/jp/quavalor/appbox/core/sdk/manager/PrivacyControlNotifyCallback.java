package jp.quavalor.appbox.core.sdk.manager;

import android.content.Context;

import jp.quavalor.appbox.core.sdk.AppboxPrivacyControlStatus;
import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncCallback;
import jp.quavalor.appbox.core.sdk.common.AppboxPrefsStore;
import jp.quavalor.appbox.core.sdk.model.AppboxError;

/**
 * Handles the result of notifying a privacy control status. The status is kept locally only after
 * a true result.
 */
public final class PrivacyControlNotifyCallback implements AppboxAsyncCallback {
    public final AppboxAsyncCallback callback;
    public final Context context;
    public final AppboxPrivacyControlStatus privacyStatus;

    public PrivacyControlNotifyCallback(Context context2, AppboxPrivacyControlStatus appboxPrivacyControlStatus, AppboxAsyncCallback appboxAsyncCallback) {
        this.callback = appboxAsyncCallback;
        this.context = context2;
        this.privacyStatus = appboxPrivacyControlStatus;
    }

    @Override // jp.quavalor.appbox.core.sdk.callback.AppboxAsyncCallback
    public void onComplete(Object obj) {
        // A false result leaves the stored status unchanged and only reports false.
        if (!((Boolean) obj).booleanValue()) {
            AppboxAsyncCallback appboxAsyncCallback = this.callback;
            if (appboxAsyncCallback != null) {
                appboxAsyncCallback.onComplete(false);
                return;
            }
            return;
        }
        // Stored by ordinal, so the order of the enum must stay stable.
        AppboxPrefsStore.putInt(this.context, "appbox_privacy_control", this.privacyStatus.ordinal());
        AppboxAsyncCallback appboxAsyncCallback2 = this.callback;
        if (appboxAsyncCallback2 != null) {
            appboxAsyncCallback2.onComplete(true);
        }
    }

    @Override // jp.quavalor.appbox.core.sdk.callback.AppboxAsyncCallback
    public void onError(AppboxError appboxError) {
        // Like onComplete, nothing is reported without a callback.
        if (this.callback != null) {
            this.callback.onError(appboxError);
        }
    }
}
