package jp.quavalor.appbox.marketing.sdk.common;

import android.content.Context;

import jp.quavalor.appbox.marketing.sdk.manager.AppboxManager;

/**
 * Whether the SDK may work: it is disabled while inactive or denied by privacy control.
 */
public final class SdkStatus {
    public static boolean isDisabled(Context context) {
        return !AppboxManager.isActive(context);
    }

    private SdkStatus() {
    }
}
