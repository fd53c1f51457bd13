package jp.quavalor.appbox.core.sdk.manager;

import android.content.Context;

import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncCallback;
import jp.quavalor.appbox.core.sdk.model.AppboxError;
import jp.quavalor.appbox.core.sdk.net.AppboxClient;
import jp.quavalor.appbox.core.sdk.net.UsersIdRegisterApiRequest;

import org.json.JSONException;

/**
 * Takes a user id string and registers it with the server. Errors at either step are ignored.
 */
public final class UserIdRegisterCallback implements AppboxAsyncCallback {
    public final Context context;

    public UserIdRegisterCallback(Context context2) {
        this.context = context2;
    }

    @Override // jp.quavalor.appbox.core.sdk.callback.AppboxAsyncCallback
    public void onError(AppboxError appboxError) {
    }

    @Override // jp.quavalor.appbox.core.sdk.callback.AppboxAsyncCallback
    public void onComplete(Object obj) {
        String str2 = (String) obj;
        try {
            // The id is saved only when UserIdSaveCallback gets true from this request. A
            // JSONException while building the request is ignored.
            AppboxClient.execute(new UsersIdRegisterApiRequest(this.context, str2), new UserIdSaveCallback(this.context, str2));
        } catch (JSONException unused) {
        }
    }
}
