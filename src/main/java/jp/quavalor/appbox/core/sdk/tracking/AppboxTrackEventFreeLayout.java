/*
 * Records free-layout events with the FREE_LAYOUT event type through EventTrackingUtils.storeEvent
 * and returns its result. appear and disappear send only the screen code through encodeKeyValue.
 * The tap, tab and layoutFixed events build an AppboxEventItem list that always starts with
 * layoutId and screenCode, and they join it with buildEventValueString. screenPattern is optional;
 * it is appended last, and only when it is neither null nor empty. dynamicBlockTap takes no
 * pattern and sends target in its place.
 */
package jp.quavalor.appbox.core.sdk.tracking;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import jp.quavalor.appbox.core.sdk.common.AppboxEventTypes;
import jp.quavalor.appbox.core.sdk.manager.EventListHelper;
import jp.quavalor.appbox.core.sdk.manager.EventTrackingUtils;
import jp.quavalor.appbox.core.sdk.model.AppboxEventItem;

/**
 * フリーレイアウト
 */
public final class AppboxTrackEventFreeLayout {

    /**
     * These key names are shared by every method, so renaming one here changes that key in every
     * event that uses it.
     */
    private static final String SCREEN_CODE = "screenCode";
    private static final String LAYOUT_ID = "layoutId";
    private static final String TARGET = "target";
    private static final String TAB_NAME = "tabName";

    /**
     * This key is only added behind the TextUtils.isEmpty guards, so it is absent from any event
     * whose pattern was null or empty.
     */
    private static final String SCREEN_PATTERN = "screenPattern";

    /**
     * フリーレイアウト画面表示
     *
     * @param context    Application context
     * @param screenCode フリーレイアウトを表示した画面に設定したコード
     * @return 送信の受付が完了するとtrue
     */
    public static boolean appear(@NonNull final Context context, @NonNull final String screenCode) {
        // Sends the screenCode alone, without a layout id.
        return EventTrackingUtils.storeEvent(
                context,
                "_S.freelayout.appear",
                EventTrackingUtils.encodeKeyValue(SCREEN_CODE, screenCode),
                AppboxEventTypes.FREE_LAYOUT);
    }

    /**
     * フリーレイアウト画面非表示
     *
     * @param context    Application context
     * @param screenCode フリーレイアウトを表示した画面に設定したコード
     * @return 送信の受付が完了するとtrue
     */
    public static boolean disappear(@NonNull final Context context, @NonNull final String screenCode) {
        // Same screenCode-only payload as appear; only the event name differs.
        return EventTrackingUtils.storeEvent(
                context,
                "_S.freelayout.disappear",
                EventTrackingUtils.encodeKeyValue(SCREEN_CODE, screenCode),
                AppboxEventTypes.FREE_LAYOUT);
    }

    /**
     * フリーレイアウト、カルーセルブロックのタップ
     *
     * @param context       Application context
     * @param layoutId      タップしたフリーレイアウトのID
     * @param screenCode    フリーレイアウトを表示した画面に設定したコード
     * @param screenPattern レイアウトを表示した画面で適用された解像度のパターン文字列
     * @return 送信の受付が完了するとtrue
     */
    public static boolean carouselBlockTap(@NonNull final Context context, final int layoutId, @NonNull final String screenCode,
                                           @Nullable final String screenPattern) {
        // layoutId is added first, as decimal text, followed by screenCode.
        final List<AppboxEventItem> items = new ArrayList<>();
        items.add(new AppboxEventItem(LAYOUT_ID, String.valueOf(layoutId)));
        items.add(new AppboxEventItem(SCREEN_CODE, screenCode));
        // TextUtils.isEmpty treats null and "" alike, so both leave the key out. For example, a
        // screenPattern of "" yields only layoutId and screenCode.
        if (!TextUtils.isEmpty(screenPattern)) {
            EventListHelper.addEventItem(SCREEN_PATTERN, screenPattern, items);
        }

        return EventTrackingUtils.storeEvent(
                context,
                "_S.freelayout.carouselBlock.tap",
                EventTrackingUtils.buildEventValueString(items),
                AppboxEventTypes.FREE_LAYOUT);
    }

    /**
     * 解像度決定
     *
     * @param context       Application context
     * @param layoutId      フリーレイアウトのID
     * @param screenCode    フリーレイアウトを表示した画面に設定したコード
     * @param screenPattern レイアウトを表示した画面で適用された解像度のパターン文字列
     * @return 送信の受付が完了するとtrue
     */
    public static boolean layoutFixed(@NonNull final Context context, final int layoutId, @NonNull final String screenCode,
                                      @Nullable final String screenPattern) {
        // Same payload shape as the block taps: layoutId, then screenCode, then the optional
        // screenPattern.
        final List<AppboxEventItem> items = new ArrayList<>();
        items.add(new AppboxEventItem(LAYOUT_ID, String.valueOf(layoutId)));
        items.add(new AppboxEventItem(SCREEN_CODE, screenCode));
        if (!TextUtils.isEmpty(screenPattern)) {
            EventListHelper.addEventItem(SCREEN_PATTERN, screenPattern, items);
        }

        return EventTrackingUtils.storeEvent(
                context,
                "_S.freelayout.layoutFixed",
                EventTrackingUtils.buildEventValueString(items),
                AppboxEventTypes.FREE_LAYOUT);
    }

    /**
     * フリーレイアウト、スタティックブロックのタップ
     *
     * @param context       Application context
     * @param layoutId      タップしたフリーレイアウトのID
     * @param screenCode    フリーレイアウトを表示した画面に設定したコード
     * @param screenPattern レイアウトを表示した画面で適用された解像度のパターン文字列
     * @return 送信の受付が完了するとtrue
     */
    public static boolean staticBlockTap(@NonNull final Context context, final int layoutId, @NonNull final String screenCode,
                                         @Nullable final String screenPattern) {
        // Identical payload to carouselBlockTap; only the event name tells static taps apart from
        // carousel taps.
        final List<AppboxEventItem> items = new ArrayList<>();
        items.add(new AppboxEventItem(LAYOUT_ID, String.valueOf(layoutId)));
        items.add(new AppboxEventItem(SCREEN_CODE, screenCode));
        if (!TextUtils.isEmpty(screenPattern)) {
            EventListHelper.addEventItem(SCREEN_PATTERN, screenPattern, items);
        }

        return EventTrackingUtils.storeEvent(
                context,
                "_S.freelayout.staticBlock.tap",
                EventTrackingUtils.buildEventValueString(items),
                AppboxEventTypes.FREE_LAYOUT);
    }

    /**
     * フリーレイアウト、タブ選択
     *
     * @param context       Application context
     * @param layoutId      フリーレイアウトのID
     * @param screenCode    フリーレイアウトを表示した画面に設定したコード
     * @param tabName       選択したタブ名
     * @param screenPattern レイアウトを表示した画面で適用された解像度のパターン文字列
     * @return 送信の受付が完了するとtrue
     */
    public static boolean tabActive(@NonNull final Context context, final int layoutId, @NonNull final String screenCode,
                                    @NonNull final String tabName,
                                    @Nullable final String screenPattern) {
        // tabName is required and sits between screenCode and the optional screenPattern.
        final List<AppboxEventItem> items = new ArrayList<>();
        items.add(new AppboxEventItem(LAYOUT_ID, String.valueOf(layoutId)));
        items.add(new AppboxEventItem(SCREEN_CODE, screenCode));
        items.add(new AppboxEventItem(TAB_NAME, tabName));
        // This guard matches the other methods, so when screenPattern is present it is always the
        // last item.
        if (!TextUtils.isEmpty(screenPattern)) {
            EventListHelper.addEventItem(SCREEN_PATTERN, screenPattern, items);
        }

        return EventTrackingUtils.storeEvent(
                context,
                "_S.freelayout.tab.active",
                EventTrackingUtils.buildEventValueString(items),
                AppboxEventTypes.FREE_LAYOUT);
    }

    /**
     * フリーレイアウト、ダイナミックブロックのタップ
     *
     * @param context    Application context
     * @param layoutId   タップしたフリーレイアウトのID
     * @param screenCode フリーレイアウトを表示した画面に設定したコード
     * @param target     タップした項目が示す文字列
     * @return 送信の受付が完了するとtrue
     */
    public static boolean dynamicBlockTap(@NonNull final Context context, final int layoutId, @NonNull final String screenCode,
                                          @NonNull final String target) {
        // Always three items: there is no screenPattern parameter, and target takes the last
        // position instead.
        final List<AppboxEventItem> items = new ArrayList<>();
        items.add(new AppboxEventItem(LAYOUT_ID, String.valueOf(layoutId)));
        items.add(new AppboxEventItem(SCREEN_CODE, screenCode));
        items.add(new AppboxEventItem(TARGET, target));

        return EventTrackingUtils.storeEvent(
                context,
                "_S.freelayout.dynamicBlock.tap",
                EventTrackingUtils.buildEventValueString(items),
                AppboxEventTypes.FREE_LAYOUT);
    }
}
