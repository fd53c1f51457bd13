/*
 * Each method records one member-card event by passing a fixed event name and the MEMBERCARD
 * category to EventTrackingUtils.storeEvent and returning its result unchanged. The methods share
 * no state and can be called in any order.
 */
package jp.quavalor.appbox.core.sdk.tracking;

import android.content.Context;

import jp.quavalor.appbox.core.sdk.common.AppboxEventTypes;
import jp.quavalor.appbox.core.sdk.manager.EventTrackingUtils;

public final class AppboxTrackEventMembercard {

	/**
	 * メンバーカードメニュータップイベント
	 * @param context
	 * @param displayName
	 * @return 登録ができた場合true
	 */
	public static boolean menuTap(Context context, String displayName) {
		// Only the menu tap carries a value: displayName goes to encodeKeyValue under the key
		// displayName.
		return EventTrackingUtils.storeEvent(context, "_S.membercard.menu.tap",
			EventTrackingUtils.encodeKeyValue("displayName", displayName), AppboxEventTypes.MEMBERCARD);
	}

	/**
	 * メンバーカード表示イベント
	 * @param context
	 * @return 登録ができた場合true
	 */
	public static boolean appear(Context context) {
		// Events without a value pass null. Each event name is a fixed literal under
		// _S.membercard, so renaming one changes what storeEvent receives.
		return EventTrackingUtils.storeEvent(context, "_S.membercard.appear", null, AppboxEventTypes.MEMBERCARD);
	}

	/**
	 * メンバーカード輝度調整イベント
	 * @param context
	 * @return 登録ができた場合true
	 */
	public static boolean brighten(Context context) {
		return EventTrackingUtils.storeEvent(context, "_S.membercard.brighten", null, AppboxEventTypes.MEMBERCARD);
	}

	/**
	 * メンバーカード非表示イベント
	 * @param context
	 * @return 登録ができた場合true
	 */
	public static boolean disappear(Context context) {
		return EventTrackingUtils.storeEvent(context, "_S.membercard.disappear", null, AppboxEventTypes.MEMBERCARD);
	}

	/**
	 * メンバーカード輝度調整解除イベント
	 * @param context
	 * @return 登録ができた場合true
	 */
	public static boolean unbrighten(Context context) {
		return EventTrackingUtils.storeEvent(context, "_S.membercard.unbrighten", null, AppboxEventTypes.MEMBERCARD);
	}
}
