/*
 * Exposes the stored messages, segments and small helpers to the app as static methods, each
 * forwarding to MessageStore, SegmentHelper, EventManager, AppUtils or DeviceStatus. Most
 * overloads differ only in how categories are given: one category is wrapped into a one-element
 * array, and the no-category forms pass null or call a separate store method. The final boolean on
 * MessageStore calls is what tells the getAppboxMessages family (true) apart from the
 * getAppboxAllMessages family (false). The cursor getters always pass true as their last argument.
 */
package jp.quavalor.appbox.marketing.sdk;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.quavalor.appbox.marketing.sdk.common.AppUtils;
import jp.quavalor.appbox.marketing.sdk.data.AppboxInappMessage;
import jp.quavalor.appbox.marketing.sdk.data.AppboxMessage;
import jp.quavalor.appbox.marketing.sdk.data.AppboxSegmentModel;
import jp.quavalor.appbox.marketing.sdk.device.DeviceStatus;
import jp.quavalor.appbox.marketing.sdk.event.EventManager;
import jp.quavalor.appbox.marketing.sdk.manager.MessageStore;
import jp.quavalor.appbox.marketing.sdk.manager.SegmentHelper;

public final class AppboxMarketingUtils {

    public static void checkCondition(Context context, String conditionId) {
        EventManager.checkCondition(context, conditionId);
    }

    public static Cursor getAppboxMessageCursor(Context context, String[] categories) {
        // With no isFeedMessage argument this overload passes false, which matches
        // getAppboxMessageCursor(context, categories, false).
        return MessageStore.queryMessages(context, categories, false, true);
    }

    public static Cursor getAppboxMessageCursor(Context context,
                                                String[] categories,
                                                boolean isFeedMessage) {
        return MessageStore.queryMessages(context, categories, isFeedMessage, true);
    }

    public static Cursor getAppboxMessageCursor(Context context, String category) {
        // Wraps the single category as new String[]{category}, so a null category becomes an array
        // holding one null rather than a null array.
        return MessageStore.queryMessages(context,new String[] {category }, false, true);
    }

    public static Cursor getAppboxMessageCursor(Context context,
                                                String category,
                                                boolean isFeedMessage) {
        return MessageStore.queryMessages(context,
                new String[] {category }, isFeedMessage, true);
    }

    /**
     * Uses getMessageCursor. The overload below instead uses queryMessages with null categories.
     */
    public static Cursor getAppboxMessageCursor(Context context) {
        return MessageStore.getMessageCursor(context, true);
    }

    public static Cursor getAppboxMessageCursor(Context context, boolean isFeedMessage) {
        // Passes null for categories, unlike the one-argument overload above, which goes through
        // getMessageCursor.
        return MessageStore.queryMessages(context, null, isFeedMessage, true);
    }

    /**
     * The boolean array is handed over unchanged. The provider-level updateVisible expects one
     * entry per cursor row, in row order.
     */
    public static boolean updateVisible(Context context, Cursor cursor, boolean visibles[]) {
        return MessageStore.setVisible(context, cursor, visibles);
    }

    public static AppboxMessage getAppboxMessage(Context context, long messageId) {
        return MessageStore.getMessage(context, messageId);
    }

    public static List<AppboxMessage> getAppboxMessages(Context context, String[] categories) {
        return MessageStore.getMessages(context, categories, true);
    }

    public static List<AppboxMessage> getAppboxMessages(Context context, String category) {
        return MessageStore.getMessages(context, new String[] {category }, true);
    }

    /**
     * Uses getAllMessages with true. getAppboxAllMessages below makes the same call with false.
     */
    public static List<AppboxMessage> getAppboxMessages(Context context) {
        return MessageStore.getAllMessages(context, true);
    }

    public static boolean updateReadFlagAll(Context context, String[] categories) {
        return MessageStore.markAllRead(context, categories);
    }

    public static boolean updateReadFlagAll(Context context, String category) {
        return MessageStore.markAllRead(context,new String[] {category });
    }

    public static boolean updateReadFlagAll(Context context) {
        // Passes null for categories. At the provider level, a null category list means the
        // category filter is not added.
        return MessageStore.markAllRead(context, null);
    }

    public static boolean updateReadFlag(Context context, long messageId) {
        return MessageStore.markRead(context, messageId);
    }

    public static int getUnreadMessagesCount(Context context) {
        return MessageStore.getUnreadCount(context);
    }

    public static List<AppboxMessage> getAppboxAllMessages(Context context, String[] categories) {
        return MessageStore.getMessages(context, categories, false);
    }

    public static List<AppboxMessage> getAppboxAllMessages(Context context, String category) {
        return MessageStore.getMessages(context,new String[] {category }, false);
    }

    public static List<AppboxMessage> getAppboxAllMessages(Context context) {
        return MessageStore.getAllMessages(context, false);
    }

    public static AppboxSegmentModel getSegmentsAsModel(Context context) {
        return SegmentHelper.getSegmentModel(context);
    }

    public static ArrayList<HashMap<String, String>> getSegments(Context context) {
        // getSegments and getSegmentsAll differ only in the flag: false here, true for
        // getSegmentsAll.
        return SegmentHelper.getSegmentModels(context, false);
    }

    public static ArrayList<HashMap<String, String>> getSegmentsAll(Context context) {
        return SegmentHelper.getSegmentModels(context, true);
    }

    public static boolean setSegments(Context context, HashMap<String, String[]> select) {
        return SegmentHelper.sendSegments(context, select);
    }

    public static String getFriendlyTime(Context context, long timestamp) {
        return AppUtils.getFriendlyTime(context, timestamp);
    }

    public static Location getLatestLocation(Context context) {
        return DeviceStatus.getLatestLocation(context);
    }

    public static void setIcon(final Context context,
                               final ImageView imageView,
                               final String iconUrl) {
        AppUtils.setIcon(context, imageView, iconUrl);
    }

    /**
     * Reads message.conditionId directly, so message must not be null. Only the condition id is
     * passed on.
     */
    public static void incrementInappMessageCount(final Context context,
                                                  final AppboxInappMessage message) {
        EventManager.incrementCount(context, message.conditionId);
    }

    private AppboxMarketingUtils() {
    }

}
