/*
 * Background step that runs a UsersTimestampApiRequest synchronously for its side effects and
 * discards the outcome. IO and JSON failures are logged under the appbox tag and never reach a
 * caller. doInBackground returns null on both paths, and onPostExecute does nothing.
 */
package jp.quavalor.appbox.core.sdk.manager;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.IOException;

import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncTask;
import jp.quavalor.appbox.core.sdk.net.UsersTimestampApiRequest;

import org.json.JSONException;

public final class UsersTimestampTask implements AppboxAsyncTask.ApiListener {
    public final Context context;

    public UsersTimestampTask(Context context) {
        this.context = context;
    }

    @Override
    public final @Nullable String doInBackground() {
        try {
            UsersTimestampApiRequest request = new UsersTimestampApiRequest(this.context);
            request.syncExecute();
        } catch (IOException | JSONException e) {
            Log.e("appbox", e.getLocalizedMessage());
        }
        return null;
    }

    @Override
    public final void onPostExecute(@Nullable String message) {
        return;
    }
}
