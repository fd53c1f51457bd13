package jp.quavalor.appbox.core.sdk.common;

import jp.quavalor.appbox.core.sdk.SdkVersion;

/**
 * Exposes the SDK version number from SdkVersion as a public constant.
 */
public final class SdkInfo {

    /** SDKのバージョン */
    public static final int version = SdkVersion.version;
}
