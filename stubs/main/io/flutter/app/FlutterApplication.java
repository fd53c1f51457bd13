// Stand-in for the Flutter embedding (io.flutter:flutter_embedding, not served): only what this app calls.
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
