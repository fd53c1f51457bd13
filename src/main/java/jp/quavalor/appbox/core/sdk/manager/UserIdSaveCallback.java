/*
 * Once the server confirms registration, saves the user id, tells the core callback, sets the
 * stored API version to 1 and marks the SDK active. It then runs an EventTrackingTask with trigger
 * getUserId and starts marketing; a false result or an error does nothing.
 */
package jp.quavalor.appbox.core.sdk.manager;

import android.content.Context;
import android.content.SharedPreferences;

import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncCallback;
import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncTask;
import jp.quavalor.appbox.core.sdk.common.AppboxPrefsStore;
import jp.quavalor.appbox.core.sdk.common.CoreCallbackProvider;
import jp.quavalor.appbox.core.sdk.model.AppboxError;

public final class UserIdSaveCallback implements AppboxAsyncCallback {
    public final Context context;
    public final String userId;

    public UserIdSaveCallback(Context context, String userId) {
        this.context = context;
        this.userId = userId;
    }

    @Override
    public void onError(AppboxError error) {
    }

    @Override
    public void onComplete(Object result) {
        if ((Boolean) result) {
            AppboxPrefsStore.putString(this.context, "appbox_user_id", this.userId);
            CoreCallbackProvider.getCallback().onGotUserId(this.context, this.userId);
            AppboxPrefsStore.putInt(this.context, "appbox_updated_api_version", 1);
            // The editor is shared through AppboxPrefsStore and created on first use.
            if (AppboxPrefsStore.editor == null) {
                AppboxPrefsStore.editor = this.context.getSharedPreferences("jp.quavalor.appbox_prefs", Context.MODE_PRIVATE).edit();
            }
            SharedPreferences.Editor editor = AppboxPrefsStore.editor;
            editor.putBoolean("appbox_active", true);
            // commit writes synchronously, so the active flag is stored before the follow-up task
            // and marketing start.
            editor.commit();
            new AppboxAsyncTask(new EventTrackingTask(this.context, "getUserId")).execute(true);
            AppboxInitializer.startMarketing(this.context);
        }
    }
}
