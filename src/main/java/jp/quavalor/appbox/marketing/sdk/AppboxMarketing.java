/*
 * Gives the host app one static entry point for the marketing SDK, and each method only hands its
 * arguments to a manager, a handler or the preference store. The app calls init from its
 * Application first, which sets up the manager state and registers the broadcast receiver. After
 * that it can call start, forward push payloads and request the opt-ins. The push token is written
 * through AppboxManager but read back from PrefsStore, so getToken reflects whatever id the
 * preference store holds, not the raw value last given to setToken.
 */
package jp.quavalor.appbox.marketing.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.Map;

import jp.quavalor.appbox.marketing.sdk.common.PrefsStore;
import jp.quavalor.appbox.marketing.sdk.fcm.FcmMessageHandler;
import jp.quavalor.appbox.marketing.sdk.manager.AppboxManager;
import jp.quavalor.appbox.marketing.sdk.manager.BroadcastManager;

/**
 * Appbox SDK Integration Tool.
 */
public final class AppboxMarketing {

    /**
     * Sets up the application-level state in AppboxManager before the receiver is registered, so
     * the two calls run in that order.
     */
    public static void init(Application application) {
        AppboxManager.initApplication(application);
        BroadcastManager.registerReceiver(application);
    }

    /**
     * Meant to be called from the app's own push messaging service with the message data map, so
     * the SDK can process payloads it did not receive itself.
     */
    public static void fcmMessageHandler(Context context, Map<String, String> data) {
        FcmMessageHandler.handleFcmMessage(context, data);
    }

    public static void start(Context context) {
        AppboxManager.startAppbox(context);
    }

    public static String getSdkVersion() {
        // The SDK version is a literal, so it must be edited by hand on each release.
        return "2.2.0";
    }

    /**
     * show opt-in.
     *
     * @param activity activity
     */
    public static void startPushOptin(Activity activity) {
        AppboxManager.requestPushPermission(activity);
    }

    /**
     * start setting location.
     *
     * @param activity activity
     */
    public static void startLocationOptin(Activity activity) {
        AppboxManager.requestLocationPermission(activity);
    }

    /**
     * Opt-in.
     *
     * @param activity activity
     */
    public static void startInformationOptin(Activity activity) {
        AppboxManager.requestOptIn(activity);
    }

    public static String getToken(Context context) {
        return PrefsStore.getServerRegisteredId(context);
    }

    /**
     * The token goes through AppboxManager, not straight into PrefsStore, so any processing it
     * does on a new token is not skipped.
     */
    public static void setToken(Context context, String token) {
        AppboxManager.updatePushToken(context, token);
    }

    private AppboxMarketing() {
    }

}
