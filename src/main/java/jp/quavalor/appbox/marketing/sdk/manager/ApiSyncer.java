package jp.quavalor.appbox.marketing.sdk.manager;

import android.content.Context;

import jp.quavalor.appbox.marketing.sdk.common.AppUtils;

/**
 * Brings the server up to date with the SDK's API version in the background.
 */
public final class ApiSyncer {
    public static void schedule(Context context) {
        AppUtils.sendAction(context, "jp.quavalor.appbox.marketing.sdk.action.ACTION_SEND_SDK_VERSION_CHANGED");
    }

    private ApiSyncer() {
    }
}
