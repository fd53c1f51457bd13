/*
 * Tracks when the app moves between foreground and background by listening to activity lifecycle
 * and configuration callbacks through one shared static instance. The first resume after a stop
 * stores "_S.app.active", and stopping the last resumed activity stores "_S.app.background" and
 * starts an event update on the shared single thread. An orientation change sets configChanging,
 * so the stop and resume of the recreated activity are skipped as a pair. Activity creation and
 * resume also trigger the user id timestamp task, a one-time environment sync and user id
 * pre-registration.
 */
package jp.quavalor.appbox.core.sdk.common;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;

import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncTask;
import jp.quavalor.appbox.core.sdk.manager.AppboxInitializer;
import jp.quavalor.appbox.core.sdk.manager.EventTrackingTask;
import jp.quavalor.appbox.core.sdk.manager.EventTrackingUtils;
import jp.quavalor.appbox.core.sdk.manager.UserIdRegisterCallback;
import jp.quavalor.appbox.core.sdk.manager.UsersTimestampTask;
import jp.quavalor.appbox.core.sdk.net.AppboxClient;
import jp.quavalor.appbox.core.sdk.net.UsersIdPreRegisterApiRequest;

import org.json.JSONException;

public final class ActivityTracker implements Application.ActivityLifecycleCallbacks, ComponentCallbacks {

    /** フォアグラウンド通知済みかどうか */
    public boolean activeSent = false;

    /** ユーザIDが存在する場合にAPIリクエスト済みかフラグ */
    public boolean userIdRequested = false;

    /** Orientation 変更フラグ */
    public boolean configChanging = false;

    /** Orientation 設定 */
    public int orientation = Configuration.ORIENTATION_UNDEFINED;

    /** 最後に再開したActivityのクラス名 */
    public String activityName;

    /**
     * Reused across register calls, so the flags below survive repeated registration within a
     * process.
     */
    public static ActivityTracker instance;

    public boolean initialized = false;

    public static void register(Application application) {
        if (instance == null) {
            instance = new ActivityTracker();
        }
        // Unregistering before registering keeps register idempotent: calling it twice does not
        // attach the instance twice, which would store every event twice.
        application.unregisterActivityLifecycleCallbacks(instance);
        application.unregisterComponentCallbacks(instance);
        application.registerActivityLifecycleCallbacks(instance);
        application.registerComponentCallbacks(instance);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // While an orientation change is pending, the stop is not a real background transition;
        // the following onActivityResumed clears the flag.
        if (configChanging) {
            return;
        }

        // Only the activity recorded by the last resume counts, so switching from A to B (B
        // resumes, then A stops) sends nothing because activityName is already B.
        if (activityName == null || !activityName.equals(activity.getClass().getName())) {
            return;
        }

        // backgroundイベント
        EventTrackingUtils.storeEvent(
                activity,
                "_S.app.background",
                null,
                AppboxEventTypes.CORE);
        // フラグ初期化
        activeSent = false;
        // イベント更新
        new AppboxAsyncTask(new EventTrackingTask(activity, "background"))
                .execute(true);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // ユーザIDが保存済みの場合に一度だけ実行する
        Boolean isPrivacyRestricted = AppboxPrefsStore.isPrivacyRestricted(activity);
        if (!isPrivacyRestricted) {
            String userId = AppboxPrefsStore.getString(activity, "appbox_user_id");
            // userIdRequested limits the timestamp task to once per tracker instance, even though
            // onActivityCreated fires for every activity.
            if (userId != null && !userIdRequested) {
                new AppboxAsyncTask(new UsersTimestampTask(activity)).execute(true);
                userIdRequested = true;
            }
        }

        // The environment sync runs only for the first activity created in the process.
        if (!initialized) {
            AppboxInitializer.syncAppEnvironment(activity);
            initialized = true;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Boolean isPrivacyRestricted = AppboxPrefsStore.isPrivacyRestricted(activity);

        // ユーザID保存チェック
        if (!isPrivacyRestricted) {
            String userTempId = AppboxPrefsStore.getUserTempId(activity);
            if (userTempId != null) {
                String userId = AppboxPrefsStore.getUserId(activity);
                // Pre-registration repeats on every resume while a temp id exists but no user id
                // is stored; a JSONException while building the request silently skips it for that
                // resume.
                if (TextUtils.isEmpty(userId)) {
                    try {
                        AppboxClient.execute(new UsersIdPreRegisterApiRequest(activity), new UserIdRegisterCallback(activity));
                    } catch (JSONException ignore) {
                    }
                }
            }
        }

        // Returning here also leaves activityName unchanged, which still matches the recreated
        // activity of the same class.
        if (configChanging) {
            configChanging = false;
            return;
        }

        // activeSent keeps it to one active event per foreground session, however many activities
        // resume in between.
        if (!activeSent) {
            activeSent = true;
            // activeイベント
            EventTrackingUtils.storeEvent(
                    activity,
                    "_S.app.active",
                    null,
                    AppboxEventTypes.CORE);
        }

        activityName = activity.getClass().getName();

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // 処理なし
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // 処理なし
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // 処理なし
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // 処理なし
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Orientation starts as ORIENTATION_UNDEFINED, so the first callback reporting a defined
        // orientation also sets the flag; changes that leave orientation the same, such as a
        // locale change, never do.
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation;
            configChanging = true;
        }
    }

    @Override
    public void onLowMemory() {
        // 処理なし
    }
}
