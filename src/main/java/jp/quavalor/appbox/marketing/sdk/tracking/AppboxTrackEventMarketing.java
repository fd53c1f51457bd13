/*
 * Reports push message events through the EventSender.send overload that takes no EventCategory.
 * Detail, open-url and push-open events carry messageId first and add patternId only when it is
 * non-zero. The two open-url methods share one event code and differ only in the src value,
 * "button" or "link". Push open uses src "notification". List events send a null params string.
 */
package jp.quavalor.appbox.marketing.sdk.tracking;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import jp.quavalor.appbox.marketing.sdk.data.AppboxEventItem;
import jp.quavalor.appbox.marketing.sdk.event.EventSender;

/**
 * AppboxTrackEvent Marketing
 *
 * マーケティングイベント
 */
public final class AppboxTrackEventMarketing {

    /**
     * プッシュ リスト 出現
     *
     * @param context    Context
     */
    public static boolean listAppear(@NonNull final Context context) {
        // The (String) cast selects the send overload with a String params argument for the null.
        return EventSender.send(context, "_S.list.appear", (String) null);
    }

    /**
     * プッシュ リスト 消失
     *
     * @param context    Context
     */
    public static boolean listDisappear(@NonNull final Context context) {
        return EventSender.send(context, "_S.list.disappear", (String) null);
    }

    /**
     * プッシュ 詳細 出現
     *
     * @param context    Context
     * @param messageId  プッシュID
     * @param patternId  パターンID
     */
    public static boolean detailAppear(@NonNull final Context context,
                                       final long messageId,
                                       long patternId) {
        String eventCode = "_S.detail.appear";
        List<AppboxEventItem> items = new ArrayList<>();
        items.add(new AppboxEventItem("messageId", String.valueOf(messageId)));
        // A patternId of 0 means no pattern and the key is omitted. For example, messageId 12 with
        // patternId 0 sends only messageId=12, while patternId 3 adds patternId=3 after it.
        if (patternId != 0) {
            items.add(new AppboxEventItem("patternId", String.valueOf(patternId)));
        }
        String params = EventSender.createParams(items);
        return EventSender.send(context, eventCode, params);
    }

    /**
     * プッシュ 詳細 消失
     *
     * @param context    Context
     * @param messageId  プッシュID
     * @param patternId  パターンID
     */
    public static boolean detailDisappear(@NonNull final Context context,
                                          final long messageId,
                                          final long patternId) {
        String eventCode = "_S.detail.disappear";
        List<AppboxEventItem> items = new ArrayList<>();
        items.add(new AppboxEventItem("messageId", String.valueOf(messageId)));
        // Same zero check as detailAppear: a non-zero patternId follows messageId.
        if (patternId != 0) {
            items.add(new AppboxEventItem("patternId", String.valueOf(patternId)));
        }
        String params = EventSender.createParams(items);
        return EventSender.send(context, eventCode, params);
    }

    /**
     * プッシュ 詳細 URLを開く(ボタンタップ)
     *
     * @param context     Context
     * @param messageId   プッシュID
     * @param patternId   パターンID
     * @param url         URL
     */
    public static boolean openUrlButton(@NonNull final Context context,
                                 final long messageId,
                                 final long patternId,
                                 @NonNull final String url) {
        String eventCode = "_S.detail.openUrl";
        List<AppboxEventItem> items = new ArrayList<>();
        items.add(new AppboxEventItem("messageId", String.valueOf(messageId)));
        // src separates button taps from HTML link taps, which share the event code
        // "_S.detail.openUrl".
        items.add(new AppboxEventItem("src", "button"));
        items.add(new AppboxEventItem("url", url));
        // Here patternId goes last, after src and url, and is again skipped when 0.
        if (patternId != 0) {
            items.add(new AppboxEventItem("patternId", String.valueOf(patternId)));
        }
        String params = EventSender.createParams(items);
        return EventSender.send(context, eventCode, params);
    }

    /**
     * プッシュ 詳細 URLを開く(HTML内リンクタップ)
     *
     * @param context     Context
     * @param messageId   プッシュID
     * @param patternId   パターンID
     * @param url         URL
     */
    public static boolean openUrlHtml(@NonNull final Context context,
                               final long messageId,
                               final long patternId,
                               @NonNull final String url) {
        String eventCode = "_S.detail.openUrl";
        List<AppboxEventItem> items = new ArrayList<>();
        items.add(new AppboxEventItem("messageId", String.valueOf(messageId)));
        // The "link" src marks a tap on a link inside the HTML body; the rest of the layout
        // matches openUrlButton.
        items.add(new AppboxEventItem("src", "link"));
        items.add(new AppboxEventItem("url", url));
        if (patternId != 0) {
            items.add(new AppboxEventItem("patternId", String.valueOf(patternId)));
        }
        String params = EventSender.createParams(items);
        return EventSender.send(context, eventCode, params);
    }

    /**
     * プッシュ 開封
     *
     * @param context     Context
     * @param messageId   プッシュID
     * @param patternId   パターンID
     */
    public static boolean pushOpen(@NonNull final Context context,
                                   final long messageId,
                                   long patternId) {
        String eventCode = "_S.push.open";
        List<AppboxEventItem> items = new ArrayList<>();
        items.add(new AppboxEventItem("messageId", String.valueOf(messageId)));
        // "notification" as src marks an open from the notification; patternId follows only when
        // non-zero.
        items.add(new AppboxEventItem("src", "notification"));
        if (patternId != 0) {
            items.add(new AppboxEventItem("patternId", String.valueOf(patternId)));
        }
        String params = EventSender.createParams(items);
        return EventSender.send(context, eventCode, params);
    }

}
