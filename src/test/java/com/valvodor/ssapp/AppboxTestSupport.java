package com.valvodor.ssapp;

import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.app.job.JobWorkItem;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import io.flutter.plugin.common.MethodChannel;
import jp.quavalor.appbox.core.sdk.AppboxCore;
import jp.quavalor.appbox.core.sdk.common.AppboxConfig;
import jp.quavalor.appbox.core.sdk.database.EventDatabaseHelper;
import jp.quavalor.appbox.marketing.sdk.AppboxJobService;
import jp.quavalor.appbox.marketing.sdk.common.LifecycleTracker;
import standin.appbox.AppboxServer;

/**
 * What every test starts from: the Appbox server stand-in running with nothing stored, the SDK's
 * process-wide state (which Robolectric keeps between tests) cleared, then the application created
 * the way Android starts it, with its content providers.
 */
public final class AppboxTestSupport {
    private static final String[] STATEFUL_CLASSES = {
            "jp.quavalor.appbox.core.sdk.common.AppboxPrefsStore",
            "jp.quavalor.appbox.core.sdk.common.AppMetaData",
            "jp.quavalor.appbox.core.sdk.common.ActivityTracker",
            "jp.quavalor.appbox.core.sdk.common.CoreCallbackProvider",
            "jp.quavalor.appbox.core.sdk.database.EventDatabaseHelper",
            "jp.quavalor.appbox.marketing.sdk.common.PrefsStore",
            "jp.quavalor.appbox.marketing.sdk.common.LifecycleTracker",
            "jp.quavalor.appbox.marketing.sdk.common.AppboxCallbackDispatcher",
            "jp.quavalor.appbox.marketing.sdk.common.AlarmScheduler",
            "jp.quavalor.appbox.marketing.sdk.common.OptinFragment",
            "jp.quavalor.appbox.marketing.sdk.manager.LimitConfig",
            "jp.quavalor.appbox.marketing.sdk.manager.ServiceIntentHandler",
            "jp.quavalor.appbox.marketing.sdk.device.DeviceDatabaseHelper",
            "jp.quavalor.appbox.marketing.sdk.event.EventDbHelper",
            "jp.quavalor.appbox.marketing.sdk.event.WhitelistDbHelper",
            "jp.co.valvilio.pointpartner.partnersdk.RPCManager",
    };

    public static AppboxServer server;

    /** Call first in @Before of a test class marked @LazyApplication(LazyLoad.ON). */
    public static MainApplication startApplication() throws Exception {
        server = AppboxServer.start();
        drainExecutors();
        server.reset();
        clearSdkState();
        ShadowWorkQueue.WORK.clear();
        FirebaseApp.clearInstancesForTest();
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // Android creates the manifest's content providers as the process starts (Firebase's
        // among them); Robolectric only when first used (robolectric#8461).
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            app.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
        return app;
    }

    /** The app started again as a new process: stored prefs and databases kept, the SDK's memory not. */
    public static void restartProcess(MainApplication app) throws Exception {
        drainExecutors();
        app.unregisterActivityLifecycleCallbacks(LifecycleTracker.getInstance());
        app.unregisterComponentCallbacks(LifecycleTracker.getInstance());
        clearSdkState();
        app.onCreate();
    }

    private static void clearSdkState() throws Exception {
        for (String name : STATEFUL_CLASSES) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    if (field.get(null) instanceof Map) {
                        ((Map<?, ?>) field.get(null)).clear();
                    } else {
                        if (field.get(null) instanceof SQLiteOpenHelper) {
                            ((SQLiteOpenHelper) field.get(null)).close();
                        }
                        field.set(null, null);
                    }
                }
            }
        }
    }

    /** The program's start: the application, then MainActivity resumed; the user registered. */
    public static ActivityController<MainActivity> startRegistered() throws Exception {
        MainApplication app = startApplication();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        await("registration", () -> AppboxCore.getUserId(app) != null);
        return main;
    }

    /** Runs the work enqueued for the job service, as the system would, until none is left. */
    public static void runJobs() throws Exception {
        while (!ShadowWorkQueue.WORK.isEmpty()) {
            List<JobWorkItem> work;
            synchronized (ShadowWorkQueue.WORK) {
                work = new ArrayList<>(ShadowWorkQueue.WORK);
                ShadowWorkQueue.WORK.clear();
            }
            Iterator<JobWorkItem> items = work.iterator();
            JobParameters params = mock(JobParameters.class);
            when(params.dequeueWork()).thenAnswer(invocation -> items.hasNext() ? items.next() : null);
            AppboxJobService service = Robolectric.setupService(AppboxJobService.class);
            service.onStartJob(params);
            await("the job service", () -> shadowOf(service).getIsJobFinished());
        }
    }

    public static boolean noJobs() {
        return ShadowWorkQueue.WORK.isEmpty();
    }

    /** Dart's side of a method channel: the reply to one call, once it came. */
    public static final class Reply implements MethodChannel.Result {
        public volatile Object value;
        public volatile String errorCode;
        public volatile boolean notImplemented;
        public volatile Thread thread;
        private volatile boolean answered;

        @Override
        public void success(Object result) {
            value = result;
            thread = Thread.currentThread();
            answered = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            answered = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            answered = true;
        }
    }

    /** Calls a method on a channel of the activity's engine, as Dart does, and waits for the reply. */
    public static Reply callFromDart(MainActivity activity, String channel, String method, Object arguments) throws Exception {
        Reply reply = new Reply();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().invokeMethod(channel, method, arguments, reply);
        await("the reply to " + method, () -> reply.answered);
        return reply;
    }

    /** The value of the first event of that name the SDK stored, or null. */
    public static String storedEvent(String name) {
        try (Cursor cursor = EventDatabaseHelper.instance.getReadableDatabase().rawQuery("SELECT value FROM events WHERE name = ?", new String[]{name})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** The first event of that name the server received, or null. */
    public static JSONObject receivedEvent(String name) {
        synchronized (server.events) {
            for (JSONObject event : server.events) {
                if (event.optString("name").equals(name)) {
                    return event;
                }
            }
        }
        return null;
    }

    /** Waits for the SDK's background tasks queued so far. */
    public static void drainExecutors() throws Exception {
        for (ExecutorService executor : new ExecutorService[]{AppboxConfig.getInstance().singleThreadExecutor, AppboxConfig.getInstance().fixedThreadPool}) {
            if (executor != null) {
                executor.submit(() -> { }).get();
            }
        }
    }

    /** Runs the main looper and the background work until the condition holds (10 s at most). */
    public static void await(String what, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            drainExecutors();
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    private AppboxTestSupport() {
    }
}
