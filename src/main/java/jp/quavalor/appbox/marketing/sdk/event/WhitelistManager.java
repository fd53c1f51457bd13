/*
 * Fetches the device whitelist through WhitelistRequest only when Wi-Fi or Bluetooth scanning is
 * on. A request that fails with an IOException is logged and dropped.
 */
package jp.quavalor.appbox.marketing.sdk.event;

import android.content.Context;

import java.io.IOException;

import jp.quavalor.appbox.marketing.sdk.common.FeatureFlags;
import jp.quavalor.appbox.marketing.sdk.common.PLog;
import jp.quavalor.appbox.marketing.sdk.net.WhitelistRequest;

/**
 * Keeps the device whitelist up to date for the scans.
 */
public final class WhitelistManager {
    public static void updateWhitelist(Context context) {
        // Neither scan would use the list, so no request is sent.
        if (!FeatureFlags.usesWifi(context) && !FeatureFlags.usesBluetooth(context)) {
            return;
        }
        try {
            new WhitelistRequest(context).syncExecute();
        } catch (IOException e) {
            PLog.e(e);
        }
    }

    private WhitelistManager() {
    }
}
