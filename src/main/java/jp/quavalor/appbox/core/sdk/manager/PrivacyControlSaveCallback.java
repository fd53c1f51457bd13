/*
 * Wraps a caller's callback for a privacy-status request. A false result saves the status's
 * ordinal under appbox_privacy_control and reports false. A true result starts marketing through
 * AppboxInitializer and reports true. Errors are forwarded unchanged, and the caller's callback
 * may be null.
 */
package jp.quavalor.appbox.core.sdk.manager;

import android.content.Context;

import jp.quavalor.appbox.core.sdk.AppboxPrivacyControlStatus;
import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncCallback;
import jp.quavalor.appbox.core.sdk.common.AppboxPrefsStore;
import jp.quavalor.appbox.core.sdk.model.AppboxError;

public final class PrivacyControlSaveCallback implements AppboxAsyncCallback {
    public final AppboxAsyncCallback callback;
    public final Context context;
    public final AppboxPrivacyControlStatus privacyStatus;

    public PrivacyControlSaveCallback(Context context, AppboxPrivacyControlStatus privacyStatus, AppboxAsyncCallback callback) {
        this.context = context;
        this.privacyStatus = privacyStatus;
        this.callback = callback;
    }

    @Override
    public void onComplete(Object result) {
        // result must be a Boolean; null or another type throws here.
        if (!(Boolean) result) {
            // Saved as an ordinal, so the order of the enum constants must stay fixed.
            AppboxPrefsStore.putInt(this.context, "appbox_privacy_control", this.privacyStatus.ordinal());
            if (this.callback != null) {
                this.callback.onComplete(false);
            }
        } else {
            AppboxInitializer.startMarketing(this.context);
            if (this.callback != null) {
                this.callback.onComplete(true);
            }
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
