package jp.quavalor.appbox.marketing.sdk.common;

import android.content.Context;
import android.os.Build;

import jp.quavalor.appbox.core.sdk.common.AppMetaData;

/**
 * Platform checks and meta-data reads for the job service.
 */
public final class AppboxUtils {
    /**
     * The meta-data value as text, or null when the manifest has none.
     */
    public static String getMetaDataValue(Context context, String name) {
        Object value = AppMetaData.getMetaData(context).get(name);
        return value == null ? null : value.toString();
    }

    /** JobScheduler takes work items from Android 8.0. */
    public static boolean isJobSchedulerSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Work items carry no deadline of their own, so every job gets one of 0 and runs at once.
     */
    public static boolean isJobDeadlineSupported() {
        return false;
    }

    /** JobParameters reports why a job stopped from Android 12. */
    public static boolean isStopReasonSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    private AppboxUtils() {
    }
}
