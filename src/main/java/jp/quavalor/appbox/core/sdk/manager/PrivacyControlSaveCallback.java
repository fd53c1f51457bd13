package jp.quavalor.appbox.core.sdk.manager;

import android.content.Context;

import jp.quavalor.appbox.core.sdk.AppboxPrivacyControlStatus;
import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncCallback;
import jp.quavalor.appbox.core.sdk.common.AppboxPrefsStore;
import jp.quavalor.appbox.core.sdk.model.AppboxError;

/**
 * Handles the result of saving a privacy control status and passes it on to the optional callback.
 */
public final class PrivacyControlSaveCallback implements AppboxAsyncCallback {
    public final AppboxAsyncCallback callback;
    public final Context context;
    public final AppboxPrivacyControlStatus privacyStatus;

    public PrivacyControlSaveCallback(Context context2, AppboxPrivacyControlStatus appboxPrivacyControlStatus, AppboxAsyncCallback appboxAsyncCallback) {
        this.context = context2;
        this.privacyStatus = appboxPrivacyControlStatus;
        this.callback = appboxAsyncCallback;
    }

    @Override // jp.quavalor.appbox.core.sdk.callback.AppboxAsyncCallback
    public void onComplete(Object obj) {
        // On false the requested status is stored by ordinal, so reordering
        // AppboxPrivacyControlStatus changes what saved values mean. On true marketing starts
        // instead and nothing is stored.
        if (!((Boolean) obj).booleanValue()) {
            AppboxPrefsStore.putInt(this.context, "appbox_privacy_control", this.privacyStatus.ordinal());
            AppboxAsyncCallback appboxAsyncCallback = this.callback;
            if (appboxAsyncCallback != null) {
                appboxAsyncCallback.onComplete(false);
            }
        } else {
            AppboxInitializer.startMarketing(this.context);
            AppboxAsyncCallback appboxAsyncCallback2 = this.callback;
            if (appboxAsyncCallback2 != null) {
                appboxAsyncCallback2.onComplete(true);
            }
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
