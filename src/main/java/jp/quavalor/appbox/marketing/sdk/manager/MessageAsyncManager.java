/*
 * Runs message, tag and segment lookups as background tasks that report through an
 * AppboxAsyncCallback. The message and unread-count methods first require a non-empty user id and
 * an active SDK. Otherwise they call onError with InvalidUserId at once on the caller's thread and
 * start no task. updateTags and getSegments skip that check. Each task calls onComplete from
 * inside doInBackground and returns null, so onPostExecute has nothing to deliver and stays empty.
 */
package jp.quavalor.appbox.marketing.sdk.manager;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

import jp.quavalor.appbox.core.sdk.AppboxCore;
import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncCallback;
import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncTask;
import jp.quavalor.appbox.core.sdk.model.AppboxError;
import jp.quavalor.appbox.marketing.sdk.AppboxMarketingUtils;
import jp.quavalor.appbox.marketing.sdk.data.AppboxSegmentModel;

public final class MessageAsyncManager
{
    /**
     * Whatever MessageStore.fetchUrl returns for the id is passed on as is, including null. An
     * exception thrown inside the task does not reach onError here.
     */
    public static void getMessage(final Context context, final long messageId, final AppboxAsyncCallback<String> callback)
    {
        if (TextUtils.isEmpty(AppboxCore.getUserId(context)) || !AppboxManager.isActive(context)) {
            callback.onError(new AppboxError(AppboxError.ErrorType.InvalidUserId, null, null));
            return;
        }
        new AppboxAsyncTask(new AppboxAsyncTask.ApiListener() {
            @Override
            public String doInBackground() {
                callback.onComplete(MessageStore.fetchUrl(context, messageId));
                return null;
            }

            @Override
            public void onPostExecute(String message) {
            }
        }).execute(true);
    }

    /**
     * Reports true when the info list for trigger is fetched as non-null and false otherwise.
     */
    public static void hasMessage(final Context context, final String trigger, final AppboxAsyncCallback<Boolean> callback)
    {
        if (TextUtils.isEmpty(AppboxCore.getUserId(context)) || !AppboxManager.isActive(context)) {
            callback.onError(new AppboxError(AppboxError.ErrorType.InvalidUserId, null, null));
            return;
        }
        new AppboxAsyncTask(new AppboxAsyncTask.ApiListener() {
            @Override
            public String doInBackground() {
                callback.onComplete(MessageStore.fetchInfoList(context, trigger) != null);
                return null;
            }

            @Override
            public void onPostExecute(String message) {
            }
        }).execute(true);
    }

    /**
     * There is no user-id or active check here. The callback receives SegmentHelper.sendSegments's
     * result directly, even for a user that getMessage would reject.
     */
    public static void updateTags(final Context context, final HashMap<String, String[]> tags, final AppboxAsyncCallback<Boolean> callback)
    {
        new AppboxAsyncTask(new AppboxAsyncTask.ApiListener() {
            @Override
            public String doInBackground() {
                callback.onComplete(SegmentHelper.sendSegments(context, tags));
                return null;
            }

            @Override
            public void onPostExecute(String message) {
            }
        }).execute(true);
    }

    /**
     * The fetch with the "unreadCount" trigger runs first and its return value is ignored. Only
     * MessageStore.getUnreadCount supplies the reported number, so the two calls must stay in this
     * order.
     */
    public static void getUnreadCount(final Context context, final AppboxAsyncCallback<Integer> callback)
    {
        if (TextUtils.isEmpty(AppboxCore.getUserId(context)) || !AppboxManager.isActive(context)) {
            callback.onError(new AppboxError(AppboxError.ErrorType.InvalidUserId, null, null));
            return;
        }
        new AppboxAsyncTask(new AppboxAsyncTask.ApiListener() {
            @Override
            public String doInBackground() {
                MessageStore.fetchInfoList(context, "unreadCount");
                callback.onComplete(MessageStore.getUnreadCount(context));
                return null;
            }

            @Override
            public void onPostExecute(String message) {
            }
        }).execute(true);
    }

    /**
     * Like updateTags, this runs without the user-id and active check and hands the model straight
     * from AppboxMarketingUtils to onComplete.
     */
    public static void getSegments(final Context context, final AppboxAsyncCallback<AppboxSegmentModel> callback)
    {
        new AppboxAsyncTask(new AppboxAsyncTask.ApiListener() {
            @Override
            public String doInBackground() {
                callback.onComplete(AppboxMarketingUtils.getSegmentsAsModel(context));
                return null;
            }

            @Override
            public void onPostExecute(String message) {
            }
        }).execute(true);
    }
}
