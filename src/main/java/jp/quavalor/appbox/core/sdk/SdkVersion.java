/*
 * Holds the SDK version as a single integer constant.
 */
package jp.quavalor.appbox.core.sdk;

public final class SdkVersion {
    public static final Integer version = 220;
}
