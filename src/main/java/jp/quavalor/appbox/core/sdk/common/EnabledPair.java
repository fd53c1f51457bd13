/*
 * A Pair whose key is always "enabled" and whose value is the given flag.
 */
package jp.quavalor.appbox.core.sdk.common;

import android.util.Pair;

public final class EnabledPair extends Pair<String, Object> {

	/**
	 * EnabledPairコンストラクタ
	 * @param enabled 有効かどうかのフラグ
	 */
	public EnabledPair(Boolean enabled) {
		super("enabled", enabled);
	}
}
