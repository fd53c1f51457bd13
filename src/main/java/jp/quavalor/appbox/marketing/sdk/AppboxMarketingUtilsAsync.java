/*
 * Gives asynchronous versions of message and segment operations, each forwarding to
 * MessageAsyncManager together with the caller's callback. None of these methods returns a value,
 * so results reach the app only through the AppboxAsyncCallback. Callers should not expect the
 * result to be ready when the call returns.
 */
package jp.quavalor.appbox.marketing.sdk;

import android.content.Context;

import java.util.HashMap;

import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncCallback;
import jp.quavalor.appbox.marketing.sdk.data.AppboxSegmentModel;
import jp.quavalor.appbox.marketing.sdk.manager.MessageAsyncManager;

/**
 * Appbox SDK Integration Tool.
 */
public final class AppboxMarketingUtilsAsync {

    /**
     * Although named for URLs, it calls MessageAsyncManager.getMessage and delivers the result as
     * a String to the callback.
     */
    public static void getUrlFromId(Context context,
                                    long messageId,
                                    AppboxAsyncCallback<String> callback) {
        MessageAsyncManager.getMessage(context, messageId, callback);
    }

    /**
     * Updating message.
     *
     * @param context Context
     * @param callback callback
     */
    public static void updateMessages(Context context, AppboxAsyncCallback<Boolean> callback) {
        // Passes the tag "updateMessages" to hasMessage. The Boolean result arrives through the
        // callback.
        MessageAsyncManager.hasMessage(context, "updateMessages", callback);
    }

    public static void getUnreadMessagesCount(Context context,
                                              AppboxAsyncCallback<Integer> callback) {
        MessageAsyncManager.getUnreadCount(context, callback);
    }

    public static void setUserSegment(Context context,
                                      HashMap<String, String[]> segments,
                                      AppboxAsyncCallback<Boolean> callback) {
        // The segment map goes to updateTags, so keys are segment names and values are the
        // selected values for each.
        MessageAsyncManager.updateTags(context, segments, callback);
    }

    public static void getUserSegmentsAsModel(Context context,
                                              AppboxAsyncCallback<AppboxSegmentModel> callback) {
        MessageAsyncManager.getSegments(context, callback);
    }

    private AppboxMarketingUtilsAsync() {
    }

}
