/*
 * Takes a user id delivered by an earlier asynchronous step and registers it with the server. It
 * hands the outcome to UserIdSaveCallback, which saves the id on success. Errors and JSON failures
 * while building the request are dropped.
 */
package jp.quavalor.appbox.core.sdk.manager;

import android.content.Context;

import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncCallback;
import jp.quavalor.appbox.core.sdk.model.AppboxError;
import jp.quavalor.appbox.core.sdk.net.AppboxClient;
import jp.quavalor.appbox.core.sdk.net.UsersIdRegisterApiRequest;

import org.json.JSONException;

public final class UserIdRegisterCallback implements AppboxAsyncCallback {
    public final Context context;

    public UserIdRegisterCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onError(AppboxError error) {
    }

    @Override
    public void onComplete(Object result) {
        // result must be a String or null; another type throws here.
        String userId = (String) result;
        try {
            AppboxClient.execute(new UsersIdRegisterApiRequest(this.context, userId), new UserIdSaveCallback(this.context, userId));
        } catch (JSONException e) {
        }
    }
}
