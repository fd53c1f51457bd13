/*
 * Exposes the build's version code and enumerates three location sources: fused, Wi-Fi and
 * Bluetooth.
 */
package jp.quavalor.appbox.marketing.sdk.common;

import jp.quavalor.appbox.marketing.sdk.BuildConfig;

public final class SdkInfo {
    public static final int versionCode = BuildConfig.VERSION_CODE;

    public enum LocationProvider {
        FUSED,
        WIFI,
        BLUETOOTH
    }
}
