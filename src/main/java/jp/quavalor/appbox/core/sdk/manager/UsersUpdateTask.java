/*
 * Background job that sends the enabled flag to the server with a synchronous request. It then
 * stores a _update.status event with Enabled=true or Enabled=false under the MARKETING type and
 * reports true. Network failures become NetworkError and JSON failures ResponseError. Every return
 * is null and onPostExecute does nothing, so results reach the caller only through the callback.
 */
package jp.quavalor.appbox.core.sdk.manager;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncCallback;
import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncTask;
import jp.quavalor.appbox.core.sdk.common.AppboxEventTypes;
import jp.quavalor.appbox.core.sdk.common.EnabledPair;
import jp.quavalor.appbox.core.sdk.model.AppboxError;
import jp.quavalor.appbox.core.sdk.model.AppboxEventItem;
import jp.quavalor.appbox.core.sdk.net.UsersUpdateApiRequest;

import org.json.JSONException;

public final class UsersUpdateTask implements AppboxAsyncTask.ApiListener {
    public final Context context;
    public final AppboxAsyncCallback callback;
    public final boolean enabled;

    @Override
    public void onPostExecute(String message) {
    }

    public UsersUpdateTask(Context context, AppboxAsyncCallback callback, boolean enabled) {
        this.enabled = enabled;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public String doInBackground() {
        ArrayList<EnabledPair> values = new ArrayList<>();
        values.add(new EnabledPair(this.enabled));
        try {
            new UsersUpdateApiRequest(this.context, values).syncExecute();
            ArrayList<AppboxEventItem> items = new ArrayList<>();
            items.add(new AppboxEventItem("Enabled", String.valueOf(this.enabled)));
            // Runs only after the request succeeds; the boolean from storeEvent is ignored, so
            // success is reported even if no row was stored.
            EventTrackingUtils.storeEvent(this.context, "_update.status", EventTrackingUtils.buildEventValueString(items), AppboxEventTypes.MARKETING);
            // callback must not be null here, since it is called without a check.
            this.callback.onComplete(true);
            return null;
        } catch (IOException e) {
            Log.e("appbox", e.getLocalizedMessage());
            this.callback.onError(new AppboxError(AppboxError.ErrorType.NetworkError, null, e.getMessage()));
            return null;
        } catch (JSONException e) {
            Log.e("appbox", e.getLocalizedMessage());
            this.callback.onError(new AppboxError(AppboxError.ErrorType.ResponseError, null, e.getMessage()));
            return null;
        }
    }
}
