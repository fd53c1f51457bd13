/*
 * Wraps a caller's callback around a privacy-status request. A true result saves the requested
 * status under appbox_privacy_control before reporting success, a false result reports failure
 * without saving, and errors are passed through.
 */
package jp.quavalor.appbox.core.sdk.manager;

import android.content.Context;

import jp.quavalor.appbox.core.sdk.AppboxPrivacyControlStatus;
import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncCallback;
import jp.quavalor.appbox.core.sdk.common.AppboxPrefsStore;
import jp.quavalor.appbox.core.sdk.model.AppboxError;

public final class PrivacyControlNotifyCallback implements AppboxAsyncCallback {
    public final AppboxAsyncCallback callback;
    public final Context context;
    public final AppboxPrivacyControlStatus privacyStatus;

    public PrivacyControlNotifyCallback(Context context, AppboxPrivacyControlStatus privacyStatus, AppboxAsyncCallback callback) {
        this.callback = callback;
        this.context = context;
        this.privacyStatus = privacyStatus;
    }

    @Override
    public void onComplete(Object result) {
        // result must be a Boolean; null or another type throws here.
        if (!(Boolean) result) {
            if (this.callback != null) {
                this.callback.onComplete(false);
            }
            return;
        }
        // Stored as the enum ordinal, so reordering the AppboxPrivacyControlStatus constants
        // changes the meaning of values already saved.
        AppboxPrefsStore.putInt(this.context, "appbox_privacy_control", this.privacyStatus.ordinal());
        if (this.callback != null) {
            this.callback.onComplete(true);
        }
    }

    @Override
    public void onError(AppboxError error) {
        // Like onComplete, nothing is reported without a callback.
        if (this.callback != null) {
            this.callback.onError(error);
        }
    }
}
