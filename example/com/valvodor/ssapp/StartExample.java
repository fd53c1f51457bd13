package com.valvodor.ssapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import jp.quavalor.appbox.core.sdk.AppboxCore;
import standin.appbox.AppboxServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The program's start, with Dart's part played from a file: Robolectric creates MainApplication
 * from the manifest, then MainActivity is created and resumed, talking to the Appbox server
 * stand-in. Each line of the file named by the property "calls" is a call: channel, method and,
 * optionally, the arguments as JSON. Each is sent on its channel and its reply printed, with what
 * arrives on the event channel and the screens the app opens. Last, the app goes to the background
 * and the events the server received are listed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        AppboxServer server = AppboxServer.start();
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // Android creates the manifest's content providers as the process starts; Robolectric
        // only when first used.
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            app.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        opened.add(0, main);
        for (int i = 0; i < 100 && AppboxCore.getUserId(app) == null; i++) {
            idle();
        }
        System.out.println("registered as " + AppboxCore.getUserId(app));

        BinaryMessenger dart = main.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        dart.listen("com.valvodor.ss/events/appbox/onAppboxMessageOpenedApp", event -> System.out.println("< event: " + event));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] call = line.trim().split("\\s+", 3);
            if (call[0].isEmpty() || call[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            Reply reply = new Reply();
            dart.invokeMethod(call[0], call[1], call.length > 2 ? toJava(new JSONTokener(call[2]).nextValue()) : null, reply);
            for (int i = 0; i < 100 && reply.text == null; i++) {
                idle();
            }
            System.out.println("< " + (reply.text == null ? "(no reply yet)" : reply.text));
            startRequested(main.get());
        }

        for (ActivityController<?> screen : opened) {
            screen.pause().stop();
        }
        List<String> received = new ArrayList<>();
        for (int i = 0; i < 100 && !received.contains("_S.app.background"); i++) {
            idle();
            received.clear();
            synchronized (server.events) {
                server.events.forEach(event -> received.add(event.optString("name")));
            }
        }
        System.out.println("in the background; the server received the events " + received);
    }

    /** The screens on the way, the latest first. */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** Starts the screens an activity asked for, as Android would. */
    private void startRequested(Activity activity) throws ClassNotFoundException {
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            System.out.println("  opens " + next.getComponent().getShortClassName());
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            opened.add(0, Robolectric.buildActivity(screen, next).setup());
            startRequested((Activity) opened.get(0).get());
        }
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
    }

    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json;
    }

    private static final class Reply implements MethodChannel.Result {
        volatile String text;

        @Override
        public void success(Object result) {
            text = "success: " + result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            text = "error " + errorCode + ": " + errorMessage;
        }

        @Override
        public void notImplemented() {
            text = "not implemented";
        }
    }
}
