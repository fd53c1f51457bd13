package jp.quavalor.appbox.marketing.sdk.tracking;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.quavalor.appbox.marketing.sdk.data.AppboxEventItem;
import jp.quavalor.appbox.marketing.sdk.event.AppboxScreenType;
import jp.quavalor.appbox.marketing.sdk.event.AppboxTrackEvent;

/**
 * 店舗機能のAppboxTrackEvent
 * Appbox Store FunctionのAppboxTrackEvent
 */
public final class AppboxTrackEventStore {

    // 全店リスト画面の表示
    // All store list screen display
    public static boolean listAppear(Context context) {
        // The appear and disappear events of each store screen come in pairs. All are tagged
        // STORE.
        return AppboxTrackEvent.track(context, "_S.store.list.appear", null, AppboxScreenType.STORE);
    }

    // 全店リスト画面の消滅
    // Disappearance of a full-store list screen
    public static boolean listDisappear(Context context) {
        return AppboxTrackEvent.track(context, "_S.store.list.disappear", null, AppboxScreenType.STORE);
    }

    // エリアから探す画面の表示
    // Display search screen from area
    public static boolean areaAppear(Context context) {
        return AppboxTrackEvent.track(context, "_S.store.area.appear", null, AppboxScreenType.STORE);
    }

    // エリアから探す画面の消滅
    // Disappearance of the screen looking for from an area
    public static boolean areaDisappear(Context context) {
        return AppboxTrackEvent.track(context, "_S.store.area.disappear", null, AppboxScreenType.STORE);
    }

    // エリアの検索
    // Search for an area
    public static boolean areaSearch(Context context, String city_cd, String pref_cd) {
        // The list order sets the parameter order handed to buildParams: cityCode, if present,
        // comes before prefectureCode.
        final List<AppboxEventItem> event_items = new ArrayList<>();

        // cityCode is added only when a city was chosen. A null city_cd leaves the key out
        // entirely.
        if (city_cd != null) {
            event_items.add(new AppboxEventItem("cityCode", city_cd));
        }
        // prefectureCode is always added, even when pref_cd is null.
        event_items.add(new AppboxEventItem("prefectureCode", pref_cd));

        return AppboxTrackEvent.track(context, "_S.store.area.search",
                AppboxTrackEvent.buildParams(event_items), AppboxScreenType.STORE);
    }

    // 店舗の詳細画面の表示
    // Show details screen of store
    public static boolean appear(Context context, int store_id) {
        final List<AppboxEventItem> event_items = new ArrayList<>();
        // The int id is sent as its decimal string, so 42 becomes "42". The same conversion is
        // used in disappear, favorite, unfavorite and itemTap.
        event_items.add(new AppboxEventItem("storeId", String.valueOf(store_id)));

        return AppboxTrackEvent.track(context, "_S.store.appear",
                AppboxTrackEvent.buildParams(event_items), AppboxScreenType.STORE);
    }

    // 店舗の詳細画面の消滅
    // Disappear details screen of store
    public static boolean disappear(Context context, int store_id) {
        final List<AppboxEventItem> event_items = new ArrayList<>();
        event_items.add(new AppboxEventItem("storeId", String.valueOf(store_id)));

        return AppboxTrackEvent.track(context, "_S.store.disappear",
                AppboxTrackEvent.buildParams(event_items), AppboxScreenType.STORE);
    }


    // 店舗のお気に入り
    // Favorite store
    public static boolean favorite(Context context, int store_id) {
        final List<AppboxEventItem> event_items = new ArrayList<>();
        event_items.add(new AppboxEventItem("storeId", String.valueOf(store_id)));

        return AppboxTrackEvent.track(context, "_S.store.favorite",
                AppboxTrackEvent.buildParams(event_items), AppboxScreenType.STORE);
    }

    // 店舗のお気に入り解除
    // Store favorite cancellation
    public static boolean unfavorite(Context context, int store_id) {
        final List<AppboxEventItem> event_items = new ArrayList<>();
        event_items.add(new AppboxEventItem("storeId", String.valueOf(store_id)));

        return AppboxTrackEvent.track(context, "_S.store.unfavorite",
                AppboxTrackEvent.buildParams(event_items), AppboxScreenType.STORE);
    }

    // 店舗の詳細画面の商品のタップ
    // Product tap of store details screen
    public static boolean itemTap(Context context, int store_id, int store_item_id) {
        final List<AppboxEventItem> event_items = new ArrayList<>();
        event_items.add(new AppboxEventItem("storeId", String.valueOf(store_id)));
        // The item event carries both ids, storeId first and storeItemId second.
        event_items.add(new AppboxEventItem("storeItemId", String.valueOf(store_item_id)));

        return AppboxTrackEvent.track(context, "_S.store.item.tap",
                AppboxTrackEvent.buildParams(event_items), AppboxScreenType.STORE);
    }

    // 地図から探す画面の表示
    // Display search screen from map
    public static boolean mapAppear(Context context) {
        // The map screen events take no store or location parameters.
        return AppboxTrackEvent.track(context, "_S.store.map.appear", null, AppboxScreenType.STORE);
    }

    // 周辺検索のタップ
    // Tap on nearby search
    public static boolean mapSearch(Context context) {
        // A nearby-search tap is recorded with no parameters, so no search position is included.
        return AppboxTrackEvent.track(context, "_S.store.map.search", null, AppboxScreenType.STORE);
    }

    // 地図から探す画面の消滅
    // Disappearance of the screen looking for from a map
    public static boolean mapDisappear(Context context) {
        return AppboxTrackEvent.track(context, "_S.store.map.disappear", null, AppboxScreenType.STORE);
    }

    // 店舗検索画面の表示
    // View store search screen
    public static boolean searchAppear(Context context) {
        return AppboxTrackEvent.track(context, "_S.store.search.appear", null, AppboxScreenType.STORE);
    }

    // キーワード検索のキー入力直後
    // Immediately after key input of keyword search
    public static boolean search(Context context, final String keyword) {
        // A single key/value pair uses buildParam rather than a list. The keyword is passed on
        // unchanged.
        return AppboxTrackEvent.track(context, "_S.store.search.search",
                AppboxTrackEvent.buildParam("searchValue", keyword), AppboxScreenType.STORE);
    }

    // 店舗検索画面の消滅
    // Disappearance of the Shop search screen
    public static boolean searchDisappear(Context context) {
        return AppboxTrackEvent.track(context, "_S.store.search.disappear", null, AppboxScreenType.STORE);
    }

}
