/*
 * Reports free-layout screen events under EventCategory.FREE_LAYOUT. appear and disappear send
 * only the screen code. The other events start with layoutId and screenCode, then add tabName,
 * target or an A/B test pattern depending on the event. Parameter keys live in private constants
 * so every method spells them the same way. The A/B pattern is optional and left out when null or
 * empty.
 */
package jp.quavalor.appbox.marketing.sdk.tracking;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import jp.quavalor.appbox.marketing.sdk.data.AppboxEventItem;
import jp.quavalor.appbox.marketing.sdk.event.EventCategory;
import jp.quavalor.appbox.marketing.sdk.event.EventSender;

/**
 * AppboxTrackEvent Freelayout
 *
 * フリーレイアウトイベント
 */
public final class AppboxTrackEventFreeLayout {

    /**
     * These keys are shared by all methods, so editing one renames that parameter in every event
     * using it.
     */
    private static final String LAYOUT_ID = "layoutId";
    private static final String SCREEN_CODE = "screenCode";
    private static final String TAB_NAME = "tabName";
    private static final String TARGET = "target";
    private static final String AB_TEST_PATTERN = "ABTestPattern";

    /**
     * フリーレイアウト 出現
     *
     * @param context    Context
     * @param screenCode スクリーンコード
     */
    public static boolean appear(@NonNull final Context context,
                                 @NonNull final String screenCode) {
        String eventCode = "_S.freelayout.appear";
        // A single screenCode pair; no layout ID is sent for appear or disappear.
        String params = EventSender.createParams(SCREEN_CODE, screenCode);
        return EventSender.send(context, eventCode, params, EventCategory.FREE_LAYOUT);
    }

    /**
     * フリーレイアウト 消失
     *
     * @param context    Context
     * @param screenCode スクリーンコード
     */
    public static boolean disappear(@NonNull final Context context,
                                    @NonNull final String screenCode) {
        String eventCode = "_S.freelayout.disappear";
        String params = EventSender.createParams(SCREEN_CODE, screenCode);
        return EventSender.send(context, eventCode, params, EventCategory.FREE_LAYOUT);
    }

    /**
     * フリーレイアウト 固定
     *
     * @param context        Context
     * @param layoutId       レイアウトID
     * @param screenCode     スクリーンコード
     * @param aBTestPattern　AB テストパターン
     */
    public static boolean layoutFixed(@NonNull final Context context,
                                      final int layoutId,
                                      @NonNull final String screenCode,
                                      @Nullable final String aBTestPattern) {
        String eventCode = "_S.freelayout.layoutFixed";
        List<AppboxEventItem> items = new ArrayList<>();
        // Parameter order is layoutId, screenCode, then the optional pattern; layoutId 7 is sent
        // as "7".
        items.add(new AppboxEventItem(LAYOUT_ID, String.valueOf(layoutId)));
        items.add(new AppboxEventItem(SCREEN_CODE, screenCode));
        // TextUtils.isEmpty treats null and "" alike, so both omit the ABTestPattern key. A
        // pattern made only of spaces is not empty and is still sent.
        if (!TextUtils.isEmpty(aBTestPattern)) {
            items.add(new AppboxEventItem(AB_TEST_PATTERN, aBTestPattern));
        }
        String params = EventSender.createParams(items);
        return EventSender.send(context, eventCode, params, EventCategory.FREE_LAYOUT);
    }

    /**
     * フリーレイアウト アクティブタブ
     *
     * @param context        Context
     * @param layoutId       レイアウトID
     * @param screenCode     スクリーンコード
     * @param tabName        タブ名
     * @param aBTestPattern　AB テストパターン
     */
    public static boolean tabActive(@NonNull final Context context,
                                    final int layoutId,
                                    @NonNull final String screenCode,
                                    @NonNull final String tabName,
                                    @Nullable final String aBTestPattern) {
        String eventCode = "_S.freelayout.tab.active";
        List<AppboxEventItem> items = new ArrayList<>();
        items.add(new AppboxEventItem(LAYOUT_ID, String.valueOf(layoutId)));
        items.add(new AppboxEventItem(SCREEN_CODE, screenCode));
        // tabName sits between screenCode and the optional pattern; it is added without a null
        // check.
        items.add(new AppboxEventItem(TAB_NAME, tabName));
        if (!TextUtils.isEmpty(aBTestPattern)) {
            items.add(new AppboxEventItem(AB_TEST_PATTERN, aBTestPattern));
        }
        String params = EventSender.createParams(items);
        return EventSender.send(context, eventCode, params, EventCategory.FREE_LAYOUT);
    }

    /**
     * フリーレイアウト 動的パーツ タップ
     *
     * @param context        Context
     * @param layoutId       レイアウトID
     * @param screenCode     スクリーンコード
     * @param target         ターゲット
     */
    public static boolean dynamicBlockTap(@NonNull final Context context,
                                          final int layoutId,
                                          @NonNull final String screenCode,
                                          @NonNull final String target) {
        // Unlike the other tap events, this one carries no A/B pattern; target is appended after
        // screenCode.
        String eventCode = "_S.freelayout.dynamicBlock.tap";
        List<AppboxEventItem> items = new ArrayList<>();
        items.add(new AppboxEventItem(LAYOUT_ID, String.valueOf(layoutId)));
        items.add(new AppboxEventItem(SCREEN_CODE, screenCode));
        items.add(new AppboxEventItem(TARGET, target));
        String params = EventSender.createParams(items);
        return EventSender.send(context, eventCode, params, EventCategory.FREE_LAYOUT);
    }

    /**
     * フリーレイアウト カルーセルパーツ タップ
     *
     * @param context        Context
     * @param layoutId       レイアウトID
     * @param screenCode     スクリーンコード
     * @param aBTestPattern　AB テストパターン
     */
    public static boolean carouselBlockTap(@NonNull final Context context,
                                           final int layoutId,
                                           @NonNull final String screenCode,
                                           @Nullable final String aBTestPattern) {
        String eventCode = "_S.freelayout.carouselBlock.tap";
        List<AppboxEventItem> items = new ArrayList<>();
        items.add(new AppboxEventItem(LAYOUT_ID, String.valueOf(layoutId)));
        items.add(new AppboxEventItem(SCREEN_CODE, screenCode));
        // Same optional-pattern rule as layoutFixed: null or "" leaves ABTestPattern out.
        if (!TextUtils.isEmpty(aBTestPattern)) {
            items.add(new AppboxEventItem(AB_TEST_PATTERN, aBTestPattern));
        }
        String params = EventSender.createParams(items);
        return EventSender.send(context, eventCode, params, EventCategory.FREE_LAYOUT);
    }

    /**
     * フリーレイアウト 静的パーツ タップ
     *
     * @param context        Context
     * @param layoutId       レイアウトID
     * @param screenCode     スクリーンコード
     * @param aBTestPattern　AB テストパターン
     */
    public static boolean staticBlockTap(@NonNull final Context context,
                                         final int layoutId,
                                         @NonNull final String screenCode,
                                         @Nullable final String aBTestPattern) {
        String eventCode = "_S.freelayout.staticBlock.tap";
        List<AppboxEventItem> items = new ArrayList<>();
        items.add(new AppboxEventItem(LAYOUT_ID, String.valueOf(layoutId)));
        items.add(new AppboxEventItem(SCREEN_CODE, screenCode));
        // Static block taps follow the carousel layout: layoutId, screenCode, and the pattern only
        // if non-empty.
        if (!TextUtils.isEmpty(aBTestPattern)) {
            items.add(new AppboxEventItem(AB_TEST_PATTERN, aBTestPattern));
        }
        String params = EventSender.createParams(items);
        return EventSender.send(context, eventCode, params, EventCategory.FREE_LAYOUT);
    }

}
