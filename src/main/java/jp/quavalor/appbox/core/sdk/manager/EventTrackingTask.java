/*
 * Background step that either sends or prunes stored events. When the APPBOX_USES_EVENT_TRACKING
 * meta-data flag, which defaults to true, is off, it returns an empty string and touches nothing.
 * Otherwise, a saved user id sends the stored events for eventName, and with no user id only
 * expired events are deleted. onPostExecute ignores the result.
 */
package jp.quavalor.appbox.core.sdk.manager;

import android.content.Context;

import androidx.annotation.Nullable;

import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncTask;
import jp.quavalor.appbox.core.sdk.common.AppMetaData;
import jp.quavalor.appbox.core.sdk.common.AppboxPrefsStore;

public final class EventTrackingTask implements AppboxAsyncTask.ApiListener {
    public final Context context;
    public final String eventName;

    public EventTrackingTask(Context context, String eventName) {
        this.context = context;
        this.eventName = eventName;
    }

    @Override
    public final @Nullable String doInBackground() {

        if (!AppMetaData.getMetaData(context).getBoolean("APPBOX_USES_EVENT_TRACKING", true)) {
            return "";
        }

        if (AppboxPrefsStore.getUserId(context) != null) {
            EventTrackingUtils.sendStoredEvents(context, eventName);
        } else {
            EventTrackingUtils.deleteExpiredEvents(context);
        }
        return null;
    }

    @Override
    public final void onPostExecute(@Nullable String message) {
        return;
    }
}
