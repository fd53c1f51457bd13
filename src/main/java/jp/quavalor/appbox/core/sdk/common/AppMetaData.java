/*
 * Reads the app's manifest meta-data once and caches it for the rest of the process, so later
 * calls ignore the context passed in. If the manifest has no meta-data or the package cannot be
 * found, an empty Bundle is cached instead, so callers can always use lookups with defaults
 * without null checks.
 */
package jp.quavalor.appbox.core.sdk.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class AppMetaData {

    /** メタデータを保持する */
    public static Bundle metaDataCache;

    public static Bundle getMetaData(Context applicationContext) {
        try {
            if (metaDataCache == null) {
                final ApplicationInfo info = applicationContext.getPackageManager().getApplicationInfo(
                        applicationContext.getPackageName(), PackageManager.GET_META_DATA);
                final Bundle metadata = info.metaData;
                if (metadata == null) {
                    metaDataCache = new Bundle();
                } else {
                    metaDataCache = metadata;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            metaDataCache = new Bundle();
        }
        return metaDataCache;
    }
}
