/*
 * checkCondition(Context, String) filters the local conditions in SQL and forwards the ids that
 * match in an intent. checkCondition(Context, Intent) reads that intent back, asks the server for
 * an action, and may call showInappMessage. showInappMessage starts the message activity and calls
 * incrementCount, whose counts feed the limits of the first query. Sending the UPDATE_CONDITION
 * action on foreground is meant to refresh the conditions that updateConditions stores.
 */
package jp.quavalor.appbox.marketing.sdk.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.quavalor.appbox.core.sdk.AppboxCore;
import jp.quavalor.appbox.core.sdk.tracking.AppboxTrackEventMarketing;
import jp.quavalor.appbox.marketing.sdk.common.AppUtils;
import jp.quavalor.appbox.marketing.sdk.common.AppboxCallbackDispatcher;
import jp.quavalor.appbox.marketing.sdk.common.PLog;
import jp.quavalor.appbox.marketing.sdk.data.AppboxInappMessage;
import jp.quavalor.appbox.marketing.sdk.net.ConditionMatchRequest;
import jp.quavalor.appbox.marketing.sdk.net.EventConditionRequest;
import jp.quavalor.appbox.marketing.sdk.ui.AppboxMarketingInappMessageViewActivity;

import org.json.JSONException;

/**
 * Event actions: every stored event is checked against the conditions; when active ones in their
 * period and under their counts name it, the server decides in the background whether an in-app
 * message is shown.
 */
public final class EventManager {
    private static final String ACTION_CHECK_CONDITION = "jp.quavalor.appbox.marketing.sdk.action.CHECK_CONDITION";

    public static void initialize(Context context) {
        // Opening the database here creates its tables before the first event is checked.
        EventDbHelper.getWritableDatabase(context);
    }

    /** The conditions are fetched again each time the app comes to the foreground. */
    public static void onAppForeground(Activity activity) {
        AppUtils.sendAction(activity, "jp.quavalor.appbox.marketing.sdk.action.UPDATE_CONDITION");
    }

    public static void updateConditions(Context context) {
        try {
            new EventConditionRequest(context).syncExecute();
        } catch (IOException e) {
            PLog.e(e);
        }
    }

    public static void checkCondition(Context context, String eventName) {
        // The current time in milliseconds is compared with start_time and end_time, so the stored
        // periods must use the same unit.
        String now = String.valueOf(System.currentTimeMillis());
        List<Long> ids = new ArrayList<>();
        // The LEFT JOIN treats a condition with no count row as shown zero times. Wrapping the
        // name in quotes keeps "buy" from matching a stored "buy_item". A period includes both of
        // its ends. The daily limit applies only when count_day is today: with a per-day limit of
        // 2 and day_count 2, a condition counted today is excluded, while one last counted
        // yesterday passes.
        try (Cursor cursor = EventDbHelper.getWritableDatabase(context).rawQuery(
                "SELECT c.condition_id FROM condition c LEFT JOIN condition_count n ON n.condition_id = c.condition_id"
                        + " WHERE c.is_active = 1 AND instr(c.event_name, ?) > 0"
                        + " AND EXISTS (SELECT 1 FROM condition_period p WHERE p.condition_id = c.condition_id AND p.start_time <= ? AND ? <= p.end_time)"
                        + " AND IFNULL(n.total_count, 0) < c.max_total_count"
                        + " AND (n.count_day IS NOT ? OR n.day_count < c.max_total_count_per_day)",
                new String[]{"\"" + eventName + "\"", now, now, today()})) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        }
        // With no matching condition there is no toast and no forwarded intent.
        if (ids.isEmpty()) {
            return;
        }
        // The intent extra takes a primitive long[], so the boxed list is copied into one.
        long[] conditionIds = new long[ids.size()];
        for (int i = 0; i < conditionIds.length; i++) {
            conditionIds[i] = ids.get(i);
        }
        PLog.eventActionToast(context, "event action: " + eventName);
        // The event name and ids put here are what checkCondition(Context, Intent) reads back.
        AppUtils.forwardIntent(context, new Intent(ACTION_CHECK_CONDITION)
                .putExtra("event_name", eventName)
                .putExtra("condition_ids", conditionIds));
    }

    /** Asks the server which action the matched conditions take, and shows its in-app message. */
    public static void checkCondition(Context context, Intent intent) {
        String eventName = intent.getStringExtra("event_name");
        // The request is declared outside the try so the error callback can pass its response
        // code, or 0 when the constructor itself failed.
        ConditionMatchRequest request = null;
        try {
            request = new ConditionMatchRequest(context, intent.getLongArrayExtra("condition_ids"));
            EventAction action = request.syncExecute();
            // For "ignore", nothing is shown and nothing is counted.
            if ("ignore".equals(action.actionType)) {
                return;
            }
            AppboxInappMessage message = new AppboxInappMessage();
            message.conditionId = action.conditionId;
            message.messageId = action.messageId;
            message.deliveryId = action.deliveryId;
            message.html = action.script;
            // The callback's answer decides whether the message is shown and counted here; when it
            // is false, neither happens in this method.
            if (AppboxCallbackDispatcher.notifyInappMessageAppeared(context, action.actionType, eventName, message)) {
                showInappMessage(context, message);
            }
        } catch (IOException | JSONException e) {
            PLog.e(e);
            // An IO or JSON failure is reported with the user id and this single event name.
            AppboxCallbackDispatcher.notifyEventActionError(context, AppboxCore.getUserId(context),
                    Collections.singletonList(eventName), request == null ? 0 : request.responseCode);
        }
    }

    /** Opens the in-app message screen and counts the showing. */
    public static boolean showInappMessage(Context context, AppboxInappMessage message) {
        context.startActivity(new Intent(context, AppboxMarketingInappMessageViewActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("inapp_html", message.html)
                .putExtra("condition_id", message.conditionId)
                .putExtra("message_id", message.messageId)
                .putExtra("delivery_id", message.deliveryId));
        // The showing is counted as soon as the activity is launched.
        incrementCount(context, message.conditionId);
        AppboxTrackEventMarketing.inappAppear(context, message.conditionId, message.messageId, message.deliveryId);
        // The method always returns true.
        return true;
    }

    /** One more showing, in all and today; the day's count starts again on a new day. */
    public static void incrementCount(Context context, String conditionId) {
        SQLiteDatabase db = EventDbHelper.getWritableDatabase(context);
        String today = today();
        // INSERT OR IGNORE creates a zero-count row on the first showing and leaves an existing
        // row alone, so the UPDATE always finds a row. For example, a row with count_day of
        // yesterday and day_count 3 becomes day_count 1 with count_day today, and its total goes
        // up by 1.
        db.execSQL("INSERT OR IGNORE INTO condition_count (condition_id) VALUES (?)", new Object[]{conditionId});
        db.execSQL("UPDATE condition_count SET total_count = total_count + 1,"
                + " day_count = CASE WHEN count_day = ? THEN day_count + 1 ELSE 1 END, count_day = ? WHERE condition_id = ?",
                new Object[]{today, today, conditionId});
    }

    private static String today() {
        // The date uses the default time zone, and this format must match the count_day values
        // compared in the checkCondition query.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    private EventManager() {
    }
}
