/*
 * Records startup events through EventTrackingUtils.storeEvent with AppboxEventTypes.STARTUP and
 * returns whatever storeEvent returns. These events cover the force-update dialog, the splash
 * screen and tutorial pages. The methods are independent static calls with no shared state. The
 * three force-update methods build the same two-item value list and differ only in the event name.
 */
package jp.quavalor.appbox.core.sdk.tracking;

import android.content.Context;

import java.util.ArrayList;
import java.util.Locale;

import jp.quavalor.appbox.core.sdk.common.AppboxEventTypes;
import jp.quavalor.appbox.core.sdk.manager.EventTrackingUtils;
import jp.quavalor.appbox.core.sdk.model.AppboxEventItem;

/**
 * 起動カテゴリイベント登録
 */
public final class AppboxTrackEventStartup {

	/**
	 * 強制アップデート表示イベント
	 * @param context
	 * @param version
	 * @param forceFrag
	 * @return 登録ができた場合true
	 */
	public static boolean forceUpdateAppear(Context context, String version, boolean forceFrag) {
		// Items go in as version then forceFrag, and buildEventValueString receives them in that
		// order.
		ArrayList<AppboxEventItem> list = new ArrayList<>();
		list.add(new AppboxEventItem("version", version));
		// String.valueOf turns the flag into the text true or false.
		list.add(new AppboxEventItem("forceFrag", String.valueOf(forceFrag)));
		return EventTrackingUtils.storeEvent(context, "_S.forceUpdate.appear",
			EventTrackingUtils.buildEventValueString(list), AppboxEventTypes.STARTUP);
	}

	/**
	 * 強制アップデートボタンOKクリックイベント
	 * @param context
	 * @param version
	 * @param forceFrag
	 * @return 登録ができた場合true
	 */
	public static boolean forceUpdateButtonOkClick(Context context, String version, boolean forceFrag) {
		ArrayList<AppboxEventItem> list = new ArrayList<>();
		list.add(new AppboxEventItem("version", version));
		list.add(new AppboxEventItem("forceFrag", String.valueOf(forceFrag)));
		return EventTrackingUtils.storeEvent(context, "_S.forceUpdate.buttonOk.click",
			EventTrackingUtils.buildEventValueString(list), AppboxEventTypes.STARTUP);
	}

	/**
	 * 強制アップデートボタンSkipクリックイベント
	 * @param context
	 * @param version
	 * @param forceFrag
	 * @return 登録ができた場合true
	 */
	public static boolean forceUpdateButtonSkipClick(Context context, String version, boolean forceFrag) {
		ArrayList<AppboxEventItem> list = new ArrayList<>();
		list.add(new AppboxEventItem("version", version));
		list.add(new AppboxEventItem("forceFrag", String.valueOf(forceFrag)));
		return EventTrackingUtils.storeEvent(context, "_S.forceUpdate.buttonSkip.click",
			EventTrackingUtils.buildEventValueString(list), AppboxEventTypes.STARTUP);
	}

	/**
	 * スプラッシュ表示イベント
	 * @param context
	 * @return 登録ができた場合true
	 */
	public static boolean splashAppear(Context context) {
		// The splash event has no value, so null is passed.
		return EventTrackingUtils.storeEvent(context, "_S.splash.appear", null, AppboxEventTypes.STARTUP);
	}

	/**
	 * チュートリアルページ表示イベント
	 * @param context
	 * @param pageNumber
	 * @return 登録ができた場合true
	 */
	public static boolean tutorialPageAppear(Context context, int pageNumber) {
		// The page number becomes part of the event name, not a value: pageNumber 3 gives
		// _S.tutorial.page_3.appear. Locale.US keeps the digits ASCII whatever the device locale
		// is.
		return EventTrackingUtils.storeEvent(context, String.format(Locale.US, "_S.tutorial.page_%d.appear", pageNumber),
			null, AppboxEventTypes.STARTUP);
	}
}
