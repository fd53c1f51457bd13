package jp.quavalor.appbox.marketing.sdk;

/**
 * Build constants of the marketing SDK.
 */
public final class BuildConfig {
    /** The SDK's version 2.2.0 as a number. */
    public static final int VERSION_CODE = 220;
}
