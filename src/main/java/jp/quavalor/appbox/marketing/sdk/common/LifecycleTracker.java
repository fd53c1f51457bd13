package jp.quavalor.appbox.marketing.sdk.common;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.os.Bundle;

import java.lang.ref.WeakReference;

import jp.quavalor.appbox.marketing.sdk.event.EventManager;
import jp.quavalor.appbox.marketing.sdk.manager.AppboxManager;

/**
 * One process-wide tracker of the foreground and background state, fed by activity and
 * configuration callbacks.
 */
public final class LifecycleTracker implements Application.ActivityLifecycleCallbacks, ComponentCallbacks {

    private static LifecycleTracker instance;

    private String currentActivityName;
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private boolean inForeground = false;
    private boolean initialized = false;
    private boolean configChanging = false;
    private int orientation = Configuration.ORIENTATION_UNDEFINED;

    private LifecycleTracker() {
    }

    private void recordActivityName(final Activity activity) {
        currentActivityName = activity.getClass().getName();
        currentActivity = new WeakReference<>(activity);
    }

    public static void register(final Application application) {
        // Unregistering first means repeated register calls do not deliver each callback twice.
        application.unregisterActivityLifecycleCallbacks(LifecycleTracker.getInstance());
        application.unregisterComponentCallbacks(LifecycleTracker.getInstance());
        application.registerActivityLifecycleCallbacks(LifecycleTracker.getInstance());
        application.registerComponentCallbacks(LifecycleTracker.getInstance());
    }

    public static LifecycleTracker getInstance() {
        if (instance == null) {
            instance = new LifecycleTracker();
        }
        return instance;
    }

    public String getCurrentActivityName() {
        return currentActivityName;
    }

    public boolean isInForeground() {
        return inForeground;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // AppboxManager is started once per process, on the first activity creation.
        if(!initialized) {
            AppboxManager.startAppbox(activity);
            initialized = true;
        }

        if(PLog.isDebugOut(activity)) {
            PLog.requestWritePermission(activity);
        }
        PLog.d("<LyfeCycleCallback> onActivityCreated: " + activity.getClass().getName() + " onCreate");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        PLog.d("<LyfeCycleCallback> onActivityDestroyed: " + activity.getClass().getName() + " onDestroy");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        PLog.d("<LyfeCycleCallback> onActivityPaused: " + activity.getClass().getName() + " onPause");
        // Only an activity that is being recreated keeps the flag set for the stop and resume
        // that follow.
        configChanging = activity.isChangingConfigurations();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        PLog.d("<LyfeCycleCallback> onActivityResumed: " + activity.getClass().getName() + " onResume");

        // After an orientation change, the next resume belongs to the recreated activity. It only
        // clears the flag and records the new instance, and does not count as a foreground
        // transition unless the app was in the background.
        if (!configChanging || !inForeground) {
            if (!inForeground) {
                EventManager.onAppForeground(activity);
                inForeground = true;

                PLog.d("<LyfeCycleCallback> Foreground");

                AppUtils.sendBroadcastAction(activity, "jp.quavalor.appbox.marketing.sdk.intent.LOCATION_ALARM");
                AppUtils.sendBroadcastAction(activity, "jp.quavalor.appbox.marketing.sdk.action.WIFI_SCAN");
                AppUtils.sendBroadcastAction(activity, "jp.quavalor.appbox.marketing.sdk.action.BLUETOOTH_SCAN");
            }
            recordActivityName(activity);
        }else{
            configChanging = false;
            recordActivityName(activity);
        }
    }



    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        PLog.d("<LyfeCycleCallback> onActivitySaveInstanceState: " + activity.getClass().getName() + " onSaveInstanceState");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        PLog.d("<LyfeCycleCallback> onActivityStarted: " + activity.getClass().getName() + " onStart");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        PLog.d("<LyfeCycleCallback> onActivityStopped: " + activity.getClass().getName() + " onStop");
        // The app counts as backgrounded only when the activity that was resumed last stops. An
        // older activity stopping later does not count, even one of the same class.
        if(!configChanging){
            if (currentActivity.get() == activity) {
                PLog.d("<LyfeCycleCallback> background");
                inForeground = false;
            }
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        PLog.d("<LyfeCycleCallback> onConfigurationChanged:orientation: " + newConfig.orientation);
        // Only orientation changes set the flag. Because orientation starts as UNDEFINED, the
        // first callback carrying a defined orientation also sets it. The next pause clears it
        // again unless that activity is being recreated.
        if (newConfig.orientation != orientation) {
            PLog.d("<LyfeCycleCallback> orientation changed:" + newConfig.orientation);

            orientation = newConfig.orientation;
            configChanging = true;
        }
    }

    @Override
    public void onLowMemory() {
    }


}
