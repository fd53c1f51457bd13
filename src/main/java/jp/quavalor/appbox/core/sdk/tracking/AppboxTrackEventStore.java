/*
 * Records store events through EventTrackingUtils.storeEvent with AppboxEventTypes.STORE and
 * returns its result. These events cover area, keyword and map search, list, map and search
 * screens appearing and disappearing, store details, favorites and item taps. Values take three
 * shapes: null for screen events, a single encodeKeyValue pair for the keyword search, and a list
 * of AppboxEventItem entries that buildEventValueString joins into one string. Integer ids are
 * turned into text with String.valueOf before they enter a list.
 */
package jp.quavalor.appbox.core.sdk.tracking;

import android.content.Context;

import java.util.ArrayList;

import jp.quavalor.appbox.core.sdk.common.AppboxEventTypes;
import jp.quavalor.appbox.core.sdk.manager.EventListHelper;
import jp.quavalor.appbox.core.sdk.manager.EventTrackingUtils;
import jp.quavalor.appbox.core.sdk.model.AppboxEventItem;

/**
 * 店舗カテゴリイベント登録
 */
public final class AppboxTrackEventStore {

	/**
	 * 店舗エリア検索イベント
	 * @param context
	 * @param cityCode
	 * @param prefectureCode
	 * @return 登録ができた場合true
	 */
	public static boolean areaSearch(Context context, String cityCode, String prefectureCode) {
		ArrayList<AppboxEventItem> list = new ArrayList<>();
		// cityCode is optional; when it is null it is left out, and the value holds only
		// prefectureCode. It goes through EventListHelper.addEventItem rather than list.add.
		if (null != cityCode) {
			EventListHelper.addEventItem("cityCode", cityCode, list);
		}
		// prefectureCode is added directly every time, even when it is null. When both codes are
		// present, the list order is cityCode, then prefectureCode.
		list.add(new AppboxEventItem("prefectureCode", prefectureCode));
		return EventTrackingUtils.storeEvent(context, "_S.store.area.search", EventTrackingUtils.buildEventValueString(list),
			AppboxEventTypes.STORE);
	}

	/**
	 * 店舗検索イベント
	 * @param context
	 * @param searchValue
	 * @return 登録ができた場合true
	 */
	public static boolean search(Context context, String searchValue) {
		// The search keyword is encoded as one key-value pair rather than a one-item list. The
		// event name shares the _S.store.search prefix with searchAppear and searchDisappear.
		return EventTrackingUtils.storeEvent(context, "_S.store.search.search", EventTrackingUtils.encodeKeyValue("searchValue", searchValue),
			AppboxEventTypes.STORE);
	}

	/**
	 * 店舗表示イベント
	 * @param context
	 * @param storeId
	 * @return 登録ができた場合true
	 */
	public static boolean appear(Context context, int storeId) {
		ArrayList<AppboxEventItem> list = new ArrayList<>();
		// storeId 42 becomes the item storeId with the text 42. appear, disappear, favorite and
		// unfavorite build this same one-item list and differ only in the event name.
		list.add(new AppboxEventItem("storeId", String.valueOf(storeId)));
		return EventTrackingUtils.storeEvent(context, "_S.store.appear", EventTrackingUtils.buildEventValueString(list),
			AppboxEventTypes.STORE);
	}

	/**
	 * 店舗エリア検索一覧出力イベント
	 * @param context
	 * @return 登録ができた場合true
	 */
	public static boolean areaAppear(Context context) {
		// Screen-level appear and disappear events carry no value and pass null.
		return EventTrackingUtils.storeEvent(context, "_S.store.area.appear", null, AppboxEventTypes.STORE);
	}

	/**
	 * 店舗エリア検索一覧非表示イベント
	 * @param context
	 * @return 登録ができた場合true
	 */
	public static boolean areaDisappear(Context context) {
		return EventTrackingUtils.storeEvent(context, "_S.store.area.disappear", null, AppboxEventTypes.STORE);
	}

	/**
	 * 店舗非表示イベント
	 * @param context
	 * @param storeId
	 * @return 登録ができた場合true
	 */
	public static boolean disappear(Context context, int storeId) {
		ArrayList<AppboxEventItem> list = new ArrayList<>();
		list.add(new AppboxEventItem("storeId", String.valueOf(storeId)));
		return EventTrackingUtils.storeEvent(context, "_S.store.disappear", EventTrackingUtils.buildEventValueString(list),
			AppboxEventTypes.STORE);
	}

	/**
	 * 店舗お気に入り登録イベント
	 * @param context
	 * @param storeId
	 * @return 登録ができた場合true
	 */
	public static boolean favorite(Context context, int storeId) {
		ArrayList<AppboxEventItem> list = new ArrayList<>();
		list.add(new AppboxEventItem("storeId", String.valueOf(storeId)));
		return EventTrackingUtils.storeEvent(context, "_S.store.favorite", EventTrackingUtils.buildEventValueString(list),
			AppboxEventTypes.STORE);
	}

	/**
	 * 店舗アイテムタップイベント
	 * @param context
	 * @param storeId
	 * @param storeItemId
	 * @return 登録ができた場合true
	 */
	public static boolean itemTap(Context context, int storeId, int storeItemId) {
		ArrayList<AppboxEventItem> list = new ArrayList<>();
		list.add(new AppboxEventItem("storeId", String.valueOf(storeId)));
		// storeItemId is added after storeId, so both ids travel in one value string in that
		// order.
		list.add(new AppboxEventItem("storeItemId", String.valueOf(storeItemId)));
		return EventTrackingUtils.storeEvent(context, "_S.store.item.tap", EventTrackingUtils.buildEventValueString(list),
			AppboxEventTypes.STORE);
	}

	/**
	 * 店舗一覧出力イベント
	 * @param context
	 * @return 登録ができた場合true
	 */
	public static boolean listAppear(Context context) {
		return EventTrackingUtils.storeEvent(context, "_S.store.list.appear", null, AppboxEventTypes.STORE);
	}

	/**
	 * 店舗一覧非表示イベント
	 * @param context
	 * @return 登録ができた場合true
	 */
	public static boolean listDisappear(Context context) {
		return EventTrackingUtils.storeEvent(context, "_S.store.list.disappear", null, AppboxEventTypes.STORE);
	}

	/**
	 * 店舗位置一覧出力イベント
	 * @param context
	 * @return 登録ができた場合true
	 */
	public static boolean mapAppear(Context context) {
		return EventTrackingUtils.storeEvent(context, "_S.store.map.appear", null, AppboxEventTypes.STORE);
	}

	/**
	 * 店舗位置一覧非表示イベント
	 * @param context
	 * @return 登録ができた場合true
	 */
	public static boolean mapDisappear(Context context) {
		return EventTrackingUtils.storeEvent(context, "_S.store.map.disappear", null, AppboxEventTypes.STORE);
	}

	/**
	 * 店舗位置検索イベント
	 * @param context
	 * @return 登録ができた場合true
	 */
	public static boolean mapSearch(Context context) {
		// Only the fact that a map search happened is recorded; no location or query is attached.
		return EventTrackingUtils.storeEvent(context, "_S.store.map.search", null, AppboxEventTypes.STORE);
	}

	/**
	 * 店舗検索出力イベント
	 * @param context
	 * @return 登録ができた場合true
	 */
	public static boolean searchAppear(Context context) {
		return EventTrackingUtils.storeEvent(context, "_S.store.search.appear", null, AppboxEventTypes.STORE);
	}

	/**
	 * 店舗検索非表示イベント
	 * @param context
	 * @return 登録ができた場合true
	 */
	public static boolean searchDisappear(Context context) {
		return EventTrackingUtils.storeEvent(context, "_S.store.search.disappear", null, AppboxEventTypes.STORE);
	}

	/**
	 * 店舗お気に入り解除イベント
	 * @param context
	 * @param storeId
	 * @return 登録ができた場合true
	 */
	public static boolean unfavorite(Context context, int storeId) {
		ArrayList<AppboxEventItem> list = new ArrayList<>();
		list.add(new AppboxEventItem("storeId", String.valueOf(storeId)));
		// The payload is the same storeId item as in favorite; only the event name differs.
		return EventTrackingUtils.storeEvent(context, "_S.store.unfavorite", EventTrackingUtils.buildEventValueString(list),
			AppboxEventTypes.STORE);
	}
}
